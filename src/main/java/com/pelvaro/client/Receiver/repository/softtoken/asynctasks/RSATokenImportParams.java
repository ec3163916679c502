package com.pelvaro.client.Receiver.repository.softtoken.asynctasks;

import com.pelvaro.client.Receiver.usecases.UseCase;

/**
 * Parameters and result of RSATokenImportTask.
 */
public class RSATokenImportParams
{
    /** Result of an import: 0 on success, else the task's error code. */
    public static class RSATokenImportResponse implements UseCase.UseCaseResponse
    {
        public final int errorCode;

        public RSATokenImportResponse(int errorCode)
        {
            this.errorCode = errorCode;
        }

        @Override
        public String toString()
        {
            return "RSATokenImportResponse{errorCode=" + errorCode + '}';
        }
    }
}
