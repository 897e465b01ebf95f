/*
 * Sends HTTP GET requests through the shared async client and registers each request's thumbprint
 * with that client just before sending. connectParallel starts every request first, then waits on
 * the futures one by one in input order. Each outcome becomes a DrHttpResponse that holds either
 * the JSON body converted by Gson or an exception. When awaitOnlyFirstSuccessful is set, waiting
 * stops at the first success. Requests after it are not awaited and are absent from the returned
 * map.
 */
package com.vmware.draasclientplugin.ssl;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.vmware.draasclientplugin.util.ConnectionUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.concurrent.FutureCallback;

public class DrHttpConnection {

   /**
    * Ignores every outcome. connectParallel passes it because it reads results through the
    * returned futures instead.
    */
   public static final FutureCallback<HttpResponse> EMPTY_CALLBACK = new FutureCallback<HttpResponse>() {
      @Override
      public void completed(HttpResponse httpResponse) {
      }

      @Override
      public void failed(Exception e) {
      }

      @Override
      public void cancelled() {
      }
   };

   /**
    * Describes one GET call: the URL, the server thumbprint expected for it, and the class the
    * JSON response body is converted into.
    */
   public static class ConnectionRequest<T> {
      private URL _url;
      private String _thumbprint;
      private Class<T> _clazz;

      public static class ConversionFailedException extends Exception {

         public ConversionFailedException(String message) {
            super(message);
         }
      }

      public ConnectionRequest(URL url, String thumbprint, Class<T> clazz) {
         if (url == null) {
            throw new IllegalArgumentException("url is null");
         }
         if (thumbprint == null) {
            throw new IllegalArgumentException("thumbprint is null");
         }
         if (clazz == null) {
            throw new IllegalArgumentException("clazz is null");
         }
         _url = url;
         _thumbprint = thumbprint;
         _clazz = clazz;
      }

      public URL getUrl() {
         return _url;
      }

      public String getThumbprint() {
         return _thumbprint;
      }

      public Class<T> getClazz() {
         return _clazz;
      }

      T convertResponseBody(String responseBody) throws ConversionFailedException {
         // Gson returns null for an empty body and throws for a body that is not JSON. Both cases
         // are reported as a conversion failure.
         T res;
         try {
            res = new Gson().fromJson(responseBody, _clazz);
         } catch (JsonParseException e) {
            res = null;
         }
         if (res == null) {
            String msg = "Could not deserialize response: " + responseBody + " . For class " + _clazz;
            DrHttpConnection.LOGGER.warn(msg);
            throw new ConversionFailedException(msg);
         }
         return res;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) return true;
         if (!(o instanceof ConnectionRequest<?>)) return false;
         ConnectionRequest<?> that = (ConnectionRequest<?>) o;
         // Equality uses only the URL and the thumbprint, not the class. In connectParallel's map,
         // two requests equal this way collapse into one key. For example, with [A, B] the map
         // keeps key A with B's future, and A's future is never awaited.
         return _url.equals(that._url) && _thumbprint.equals(that._thumbprint);
      }

      @Override
      public int hashCode() {
         return Objects.hash(_url, _thumbprint);
      }
   }

   /**
    * Outcome of one request. It is either completed with a converted response or failed or
    * cancelled with the exception that caused it.
    */
   public static class DrHttpResponse<T> {
      private final T _response;
      private final Exception _exception;
      private final ResponseState _state;

      public enum ResponseState {
         completed, failed, cancelled;
      }

      public DrHttpResponse(T response) {
         _response = response;
         _exception = null;
         _state = ResponseState.completed;
      }

      public DrHttpResponse(Exception exception) {
         _response = null;
         _exception = exception;
         // Only a CancellationException gives cancelled. Execution failures, IO errors, conversion
         // failures and non-200 statuses all give failed.
         _state = exception instanceof CancellationException ? ResponseState.cancelled : ResponseState.failed;
      }

      public ResponseState getState() {
         return _state;
      }

      public T getResponse() {
         return _response;
      }

      public Exception getException() {
         return _exception;
      }
   }

   private static final Log LOGGER = LogFactory.getLog(DrHttpConnection.class);

   private final DrHttpAsyncClient _drHttpAsyncClient;

   public DrHttpConnection(DrHttpAsyncClient drHttpAsyncClient) {
      _drHttpAsyncClient = drHttpAsyncClient;
   }

   public Future<HttpResponse> connectWithHttpClient(URL url, String thumbprint, FutureCallback<HttpResponse> callback)
         throws URISyntaxException {
      return connectWithHttpClientInt(url, thumbprint, callback);
   }

   public <T, Y extends ConnectionRequest<T>> Map<Y, DrHttpResponse<T>> connectParallel(List<Y> requests,
         boolean awaitOnlyFirstSuccessful) throws URISyntaxException, InterruptedException {

      // Returns an empty map before sending anything.
      if (requests == null || requests.isEmpty()) {
         return Collections.emptyMap();
      }

      LOGGER.debug("Executing " + requests.size() + " requests in parallel.");
      // Every request is started before any is awaited, so they run concurrently. The insertion
      // order fixes the order in which the futures are waited on.
      Map<Y, Future<HttpResponse>> requestToResponse = new LinkedHashMap<>(); //keep input order
      for (Y request : requests) {
         requestToResponse.put(request,
               connectWithHttpClientInt(request.getUrl(), request.getThumbprint(), EMPTY_CALLBACK));
      }

      Map<Y, DrHttpResponse<T>> results = new LinkedHashMap<>(); //keep input order
      Iterator<Map.Entry<Y, Future<HttpResponse>>> iterator = requestToResponse.entrySet().iterator();
      while (iterator.hasNext()) {
         Map.Entry<Y, Future<HttpResponse>> entry = iterator.next();
         Y request = entry.getKey();

         DrHttpResponse<T> response;
         try {
            // Blocks until this request finishes. An InterruptedException leaves the method, and
            // the remaining futures are not awaited.
            HttpResponse httpResponse = entry.getValue().get();
            // Only status 200 counts as success. For example, 204 or 302 becomes a failed response
            // carrying a RuntimeException with the URL and the status code.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
               // success
               String responseBody = ConnectionUtil.getResponseBody(httpResponse.getEntity().getContent());
               response = new DrHttpResponse<>(request.convertResponseBody(responseBody));
            } else {
               String msg = String.format("Http request %s failed with status code: %s .",
                     request.getUrl(), httpResponse.getStatusLine().getStatusCode());
               LOGGER.debug(msg);
               response = new DrHttpResponse<>(new RuntimeException(msg));
            }
         } catch (ExecutionException | CancellationException | IOException
               | ConnectionRequest.ConversionFailedException e) {
            response = new DrHttpResponse<>(e);
         }
         results.put(request, response);

         // Success means no exception. For example, if the first of three requests fails and the
         // second succeeds, the map holds those two, and the third is not awaited.
         if (awaitOnlyFirstSuccessful && response.getException() == null) {
            break;
         }
      }

      LOGGER.debug("Waiting for responses done. " + results.size() + " awaited.");
      return results;
   }

   private Future<HttpResponse> connectWithHttpClientInt(URL url, String thumbprint,
         FutureCallback<HttpResponse> callback) throws URISyntaxException {
      LOGGER.info("Connecting to: " + url);
      // The thumbprint is registered before the request is executed, so the verifier can match it
      // during the TLS handshake.
      _drHttpAsyncClient.addThumbprint(thumbprint);
      // URL.toURI throws URISyntaxException for a URL that is not a valid URI, before anything is
      // sent.
      return _drHttpAsyncClient.getHttpClient().execute(new HttpGet(url.toURI().toString()), callback);
   }
}
