package com.qihoo360.accounts.api.http;

import java.io.IOException;

/**
 * A call to the account server made on the calling thread.
 */
public abstract class AbstractRequest {
    public abstract HttpResult getResult();

    public String execute() throws IOException, NetworkException {
        return new String(getResult().fetch(), "UTF-8");
    }
}
