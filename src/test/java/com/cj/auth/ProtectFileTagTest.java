/*
 * Starts one embedded Tomcat on a free port, serving the main webapp with the test pages overlaid
 * under /test, and drives it over HTTP with and without Basic credentials. The tests check status
 * codes, challenge headers and page text. start must run before any test, because get builds each
 * URL from the port it records. All tests share the one server and client, and stop shuts the
 * server down after the last one.
 */
package com.cj.auth;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Serves src/main/webapp, with the pages of src/test/webapp under /test, on embedded Tomcat.
class ProtectFileTagTest {

    static Tomcat tomcat;
    static int port;
    static final HttpClient client = HttpClient.newHttpClient(); // follows no redirects

    @BeforeAll
    static void start() throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir( new File( "target/tomcat" ).getAbsolutePath() );
        // Port 0 lets the system choose a free port, so the port actually bound is read back after
        // start.
        tomcat.setPort( 0 );
        Context ctx = tomcat.addWebapp( "", new File( "src/main/webapp" ).getAbsolutePath() );
        WebResourceRoot root = new StandardRoot( ctx );
        // Pre-resources are looked up before the main directory, so files in src/test/webapp are
        // served at /test/... without being copied into the webapp.
        root.addPreResources( new DirResourceSet( root, "/test", new File( "src/test/webapp" ).getAbsolutePath(), "/" ) );
        ctx.setResources( root );
        // getConnector creates the default connector when none exists; without this call start
        // would open no port.
        tomcat.getConnector();
        tomcat.start();
        // Read only after start, since the port is bound at start.
        port = tomcat.getConnector().getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    static HttpResponse<String> get( String path, String authorization ) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder( URI.create( "http://localhost:" + port + path ) );
        // A null authorization sends no header at all, which is what the no-credentials test
        // needs.
        if( authorization != null ) req.header( "Authorization", authorization );
        return client.send( req.build(), HttpResponse.BodyHandlers.ofString() );
    }

    static String basic( String credentials ){
        // For example, "admin:secret" becomes "Basic YWRtaW46c2VjcmV0".
        return "Basic " + Base64.getEncoder().encodeToString( credentials.getBytes() );
    }

    @Test
    void noHeaderAsksForCredentials() throws Exception {
        HttpResponse<String> res = get( "/index.jsp", null );
        assertEquals( 401, res.statusCode() );
        assertEquals( "BASIC realm=\"Security\"", res.headers().firstValue( "WWW-Authenticate" ).orElse( null ) );
        assertFalse( res.body().contains( "Welcome" ) );
    }

    @Test
    void rightLoginShowsThePageWithoutTheTagBody() throws Exception {
        HttpResponse<String> res = get( "/index.jsp", basic( "admin:secret" ) );
        assertEquals( 200, res.statusCode() );
        assertTrue( res.body().contains( "Welcome to the guarded page." ) );
        assertFalse( res.body().contains( "Please log in." ) );
    }

    @Test
    void wrongLoginForwardsToTheErrorPage() throws Exception {
        HttpResponse<String> res = get( "/index.jsp", basic( "admin:wrong" ) );
        assertTrue( res.body().contains( "Wrong name or password." ) );
        assertFalse( res.body().contains( "Welcome" ) );
    }

    @Test
    void wrongLoginFollowsTheErrorAttribute() throws Exception {
        HttpResponse<String> redirect = get( "/test/redirect.jsp", basic( "admin:wrong" ) );
        // The same wrong login yields a 302 here but a 401 with realm R2 on the next page, so the
        // response depends on how each page is set up.
        assertEquals( 302, redirect.statusCode() );
        assertEquals( "http://localhost/elsewhere", redirect.headers().firstValue( "Location" ).orElse( null ) );

        HttpResponse<String> again = get( "/test/noerror.jsp", basic( "admin:wrong" ) );
        assertEquals( 401, again.statusCode() );
        assertEquals( "BASIC realm=\"R2\"", again.headers().firstValue( "WWW-Authenticate" ).orElse( null ) );
        assertFalse( again.body().contains( "No error page." ) );
    }

    @Test
    void malformedHeaderIsAWrongLogin() throws Exception {
        // A scheme with no encoded part, and credentials with no colon, must both get the
        // wrong-password page rather than a fresh challenge.
        for( String header : new String[]{ "Basic", basic( "adminsecret" ) } ){
            HttpResponse<String> res = get( "/index.jsp", header );
            assertTrue( res.body().contains( "Wrong name or password." ), header );
        }
    }
}
