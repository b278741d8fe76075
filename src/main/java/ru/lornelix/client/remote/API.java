/*
 * Request paths, host names and the scheme that the remote client joins into URLs. For example,
 * SCHEME + DOMAIN_TI + MEDIA gives the multipart upload address that FileRunnable uses.
 */
package ru.lornelix.client.remote;

public interface API {

    String MEDIA = "/api/inner/car/v1/ti/media";

    String START = "/api/inner/car/v1/ti/start";
    String RESULT = "/api/inner/car/v1/ti/result";
    String TI_CANCEL = "/api/inner/car/v1/ti/cancel";
    String TI_END = "/api/inner/car/v1/ti/end";

    String DOMAIN_TI = "ti-service.example";
    String DOMAIN_COMPANY = "company.ti-service.example";
    String SCHEME = "https://";

    /**
     * Shared prefix for PROFILE through TOKEN. Paths ending in "?" or "=" expect the caller to
     * append the query value.
     */
    String API = "/api/inner/car/v1/";

    String PROFILE = API + "car";
    String CAR_SCHEME = API + "scheme?preTrip=";
    String PLACE = API + "place?";
    String MILEAGE = API + "car/mileage?mileage=";

    String KEY_HOST = "host";
    String KEY_PORT = "port";
    String TOKEN = API + "token";
}
