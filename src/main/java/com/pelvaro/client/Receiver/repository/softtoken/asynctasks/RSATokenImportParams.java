package com.pelvaro.client.Receiver.repository.softtoken.asynctasks;

import android.content.Context;

import com.pelvaro.client.Receiver.usecases.UseCase;

/**
 * Parameters and result of RSATokenImportTask.
 */
public class RSATokenImportParams
{
    /** A token file to import: where it is (an http(s) or a content URI) and the password it is sealed with. */
    public static class RSATokenImportRequest implements UseCase.UseCaseRequest
    {
        public final Context context;
        public final String tokenUri;
        public final String password;
        public final RSATokenImportTask.TokenSource tokenSource;

        public RSATokenImportRequest(Context context, String tokenUri, String password, RSATokenImportTask.TokenSource tokenSource)
        {
            this.context = context;
            this.tokenUri = tokenUri;
            this.password = password;
            this.tokenSource = tokenSource;
        }
    }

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
