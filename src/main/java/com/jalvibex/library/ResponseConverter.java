/*
 * Retrofit converter that turns a response body into one of five known response types. It picks
 * the parser by comparing the requested Type by identity with each class.
 */
package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.EmptyResponse;
import com.jalvibex.library.serverapi.data.feedback.AddMessageResponse;
import com.jalvibex.library.serverapi.data.feedback.GetMessagesResponse;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;

class ResponseConverter<T> implements Converter<ResponseBody, T> {

    private Type type;

    public ResponseConverter (Type type) {
        this.type = type;
    }

    @Override
    public T convert(ResponseBody responseBody) throws IOException {
        // The body is read once, inside the matching branch. Any other type, parameterized ones
        // included, returns null, and parseObject also yields null on malformed JSON.
        if (type == CreateSessionResponse.class) {
            return (T) CreateSessionResponse.fromJsonString(responseBody.string());
        } else if (type == CreateIssueResponse.class) {
            return (T) CreateIssueResponse.fromJsonString(responseBody.string());
        } else if (type == EmptyResponse.class) {
            return (T) JsonUtils.parseObject(responseBody.string(), EmptyResponse.FROM_JSON_CREATOR);
        } else if (type == AddMessageResponse.class) {
            return (T) JsonUtils.parseObject(responseBody.string(), AddMessageResponse.FROM_JSON_CREATOR);
        } else if (type == GetMessagesResponse.class) {
            return (T) JsonUtils.parseObject(responseBody.string(), GetMessagesResponse.FROM_JSON_CREATOR);
        }
        return null;
    }
}
