/*
 * Use-case request with no fields, for calls that need no input.
 */
package app.storeflow;

import com.pelvaro.client.Receiver.usecases.UseCase;

public class EmptyRequest implements UseCase.UseCaseRequest
{
    public EmptyRequest(){

    }
}
