// Stand-in for the runtime of an API Management system: a call is taken by the proxy of <system folder>/apimanagement/apiproxies whose base path starts the URL path.
package com.garravan.integration.apimgmt.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The base path is the one of the proxy endpoint in the proxy's archive
 * (ProxyEndpoint/<name>.xml, <base_path>/orders</base_path>). The stand-in runs no policies and has
 * no backend behind the target endpoint, so the proxy answers with the message it got.
 */
public final class ApiProxyRuntime {

    private static final Pattern BASE_PATH = Pattern.compile("<base_path>\\s*([^<\\s]+)\\s*</base_path>");

    private ApiProxyRuntime() {
    }

    // Empty when the system has no proxy at the URL's path.
    public static Optional<ResponseEntity<String>> call(RequestContext requestContext, String url, HttpEntity<byte[]> request) {
        String path = URI.create(url).getPath();
        Path folder = ApiManagementFolder.of(requestContext, "apiproxies");
        if (path == null || !Files.isDirectory(folder)) {
            return Optional.empty();
        }
        try (Stream<Path> archives = Files.list(folder)) {
            if (archives.map(ApiProxyRuntime::basePath).flatMap(Optional::stream)
                .noneMatch(basePath -> path.equals(basePath) || path.startsWith(basePath.endsWith("/") ? basePath : basePath + "/"))) {
                return Optional.empty();
            }
        } catch (IOException ex) {
            throw new ClientIntegrationException("Cannot list API proxies", ex);
        }
        HttpHeaders responseHeaders = new HttpHeaders();
        if (request.getHeaders().getContentType() != null) {
            responseHeaders.setContentType(request.getHeaders().getContentType());
        }
        byte[] body = request.getBody() == null ? new byte[0] : request.getBody();
        return Optional.of(new ResponseEntity<>(new String(body, StandardCharsets.UTF_8), responseHeaders, HttpStatus.OK));
    }

    private static Optional<String> basePath(Path archive) {
        try (InputStream input = Files.newInputStream(archive); ZipInputStream zip = new ZipInputStream(input)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().startsWith("ProxyEndpoint/")) {
                    Matcher matcher = BASE_PATH.matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    if (matcher.find()) {
                        return Optional.of(matcher.group(1));
                    }
                }
            }
            return Optional.empty();
        } catch (IOException ex) {
            throw new ClientIntegrationException(String.format("Cannot read API proxy %s", archive.getFileName()), ex);
        }
    }
}
