/*
 * AndroidAnnotations generates the implementation of this interface. With only the string
 * converter, bodies go out and come back as plain text, so callers build and parse the JSON
 * themselves, as Server.uploadMarks does with Gson.
 */
package com.selteria.raceqs.app.server;

import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Rest;
import org.springframework.http.converter.StringHttpMessageConverter;

/**
 * The tracker's marks API. The root URL is a setting: callers point it at the server with
 * setRootUrl.
 */
@Rest(rootUrl = "https://tracker.example", converters = { StringHttpMessageConverter.class })
public interface RestClient {

    /**
     * Posts the JSON array of marks to sync; the answer is a JSON array of their ids, in the same
     * order.
     */
    @Post("/Marks.php?userId={userId}&guid={guid}")
    String marks(String marks, int userId, String guid);

    void setRootUrl(String rootUrl);
}
