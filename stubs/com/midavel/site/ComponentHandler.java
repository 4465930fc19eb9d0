// Stand-in for the portal's JS components and web bundles (part of the site stand-in, see
// SiteServer): each file of the data folder's components/ is a component script at
// /mobile/components/<file>, answered with the header BX-Component that marks a component script;
// each folder of its bundles/ is a web bundle at /mobile/bundles/<folder>, answered as a tar.gz of
// the folder's files (index.html at its top). The version the app asks for (?version=) is the
// app's cache key; the server answers the same for any version.
package com.midavel.site;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

class ComponentHandler {
    static final String COMPONENTS = "/mobile/components/";
    static final String BUNDLES = "/mobile/bundles/";

    private final SiteServer site;

    ComponentHandler(SiteServer site) {
        this.site = site;
    }

    void register() {
        File[] scripts = new File(site.data(), "components").listFiles(File::isFile);
        for (File script : scripts != null ? scripts : new File[0]) {
            site.handle(COMPONENTS + script.getName(), request -> new SiteServer.Response(200,
                    "application/javascript; charset=utf-8", Files.readAllBytes(script.toPath()))
                    .header("BX-Component", "true"));
        }
        File[] bundles = new File(site.data(), "bundles").listFiles(File::isDirectory);
        for (File bundle : bundles != null ? bundles : new File[0]) {
            site.handle(BUNDLES + bundle.getName(), request ->
                    new SiteServer.Response(200, "application/gzip", tarGz(bundle)));
        }
    }

    /**
     * The folder's files, paths relative to the folder.
     */
    private static byte[] tarGz(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
            add(tar, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void add(TarArchiveOutputStream tar, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        for (File file : files != null ? files : new File[0]) {
            if (file.isDirectory()) {
                add(tar, file, prefix + file.getName() + "/");
                continue;
            }
            TarArchiveEntry entry = new TarArchiveEntry(prefix + file.getName());
            entry.setSize(file.length());
            tar.putArchiveEntry(entry);
            tar.write(Files.readAllBytes(file.toPath()));
            tar.closeArchiveEntry();
        }
    }
}
