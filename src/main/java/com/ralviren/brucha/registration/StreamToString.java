package com.ralviren.brucha.registration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import retrofit.client.Response;

public class StreamToString {

    /**
     * Joins the body's lines with no separators. On a read error it returns whatever was read
     * before the error. The reader and the body stream are closed either way.
     */
    public static String getString(Response response) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody().in()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
