/* Small replacement of the upload library's (4.x) ServerResponse (that API is not served on Maven Central). */
package net.gotev.uploadservice.network;

import java.nio.charset.StandardCharsets;

public class ServerResponse {

    private final int code;
    private final byte[] body;

    public ServerResponse(int code, byte[] body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getBodyString() {
        return new String(body, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "ServerResponse{code=" + code + ", body=" + getBodyString() + "}";
    }
}
