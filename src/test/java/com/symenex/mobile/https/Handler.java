// The https handler of the tests and the launcher, named by -Djava.protocol.handler.pkgs in pom.xml:
// https://HOST/PATH is read from the file target/web/HOST/PATH, so that no run reaches the network.
package com.symenex.mobile.https;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
    public static final String ROOT = "target/web/";

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new File(ROOT + url.getHost() + url.getPath()).toURI().toURL().openConnection();
    }
}
