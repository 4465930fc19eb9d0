/*
 * Lays out unpacked web bundles on disk as categoryDir/<cacheKey>/bundle/, holding index.html,
 * with a sibling version file. save replaces an entry: it clears the old folder, extracts a
 * gzipped tar into bundle/, deletes the archive, injects script tags into index.html and writes
 * the version. needUpdate reads that version file, while fileExistInCache and the descriptor
 * methods locate an entry only through bundle/index.html. The clearing methods delete recursively
 * at three scopes: the whole root, the category folder, or one entry.
 */
package com.midavel.android.cache;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;

import okio.Okio;

import org.rauschig.jarchivelib.ArchiveFormat;
import org.rauschig.jarchivelib.Archiver;
import org.rauschig.jarchivelib.ArchiverFactory;
import org.rauschig.jarchivelib.CompressionType;

public class WebBundleCache {

	public static final String BUNDLE_PROTOCOL = "bundle://";
	public static final String BUNDLE_URL_FOLDER = "__bundle__";
    private static final String BUNDLE_DIR = "bundle";
    private static final String VERSION_FILENAME = "version";

	private File rootDir;
    private File categoryDir;
    private String currentDomain;

    public WebBundleCache(File cacheDir, File categoryDir, String currentDomain) {
        this.rootDir = cacheDir;
        this.categoryDir = categoryDir;
        this.currentDomain = currentDomain;
        // Only the root is made without parents, while the category folder is created with any
        // missing parents.
        cacheDir.mkdir();
        categoryDir.mkdirs();
    }

    public String getFilePath(String urlPath) {
        return Uri.fromFile(getMainFile(urlPath)).toString();
    }

    public BundleDescriptor createBundleDescriptor(String filePath) {
        return new BundleDescriptor.Builder()
            .setSourceDir(new File(categoryDir, filePath + "/" + BUNDLE_DIR))
            .setUrlPath(filePath + "/" + BUNDLE_URL_FOLDER + "/index.html")
            .build();
    }

    public boolean fileExistInCache(String filePath) {
        return getMainFile(filePath).exists();
    }

    private File getMainFile(String filePath) {
        return new File(categoryDir, filePath + "/" + BUNDLE_DIR + "/index.html");
    }

    /**
     * Returns false only when bundle/ is a non-empty directory, the version file is a regular
     * file, both versions are non-empty, and they match ignoring case. Stored "1.2" against "1.2"
     * needs no update; against "1.3" it does.
     */
    public boolean needUpdate(@NonNull String version, @NonNull String cacheKey) {
        File entryDir = new File(categoryDir, cacheKey);
        File bundleDir = new File(entryDir, BUNDLE_DIR);
        File versionFile = new File(entryDir, VERSION_FILENAME);
        if (bundleDir.exists() && bundleDir.isDirectory() && bundleDir.list().length > 0
            && versionFile.exists() && !versionFile.isDirectory()) {
            String oldVersion = getVersionFromCache(versionFile);
            if (!oldVersion.isEmpty() && !version.isEmpty()) {
                return !oldVersion.equalsIgnoreCase(version);
            }
        }
        return true;
    }

    public void save(File src, String cacheKey, String version) {
        File entryDir = new File(categoryDir, cacheKey);
        // Clearing first keeps files left by a previous version from mixing into the new
        // extraction.
        deleteBundle(entryDir);
        entryDir.mkdirs();
        // The archive is deleted only after a successful extraction. On failure the whole entry is
        // removed, so fileExistInCache reports false.
        if (unpack(src, entryDir)) {
            src.delete();
            File versionFile = new File(entryDir, VERSION_FILENAME);
            try {
                // Injection runs before the version is written, so if it fails, no version file
                // remains, needUpdate returns true, and the bundle is fetched again.
                injectLocalCordovaScript(cacheKey);
                versionFile.createNewFile();
                saveVersion(version, versionFile);
            } catch (IOException e) {
                e.printStackTrace();
                versionFile.delete();
            }
        } else {
            deleteBundle(entryDir);
        }
    }

    private void injectLocalCordovaScript(String cacheKey) throws IOException {
        // Builds a script that defines a read-only currentDomain getter, followed by one tag per
        // script, each loaded from /__deviceload__/.
        String[] scripts = {"cordova.js", "bitrixmobile_core.js", "localcore.js"};
        StringBuilder scriptBuilder = new StringBuilder();
        scriptBuilder.append(String.format("\n" +
            "        <script>Object.defineProperty(this, \"currentDomain\", { get:()=> \"%s\"});</script>", currentDomain));
        for (String script : scripts) {
            scriptBuilder.append(String.format("\n" +
                "        <script type=\"text/javascript\" src=\"/__deviceload__/%s\"></script>", script));
        }

        File indexFile = getMainFile(cacheKey);
        String htmlStr = getContent(indexFile);
        // Adding 6, the length of "<head>", places the scripts right after the opening head tag.
        htmlStr = new StringBuilder(htmlStr)
            .insert(htmlStr.indexOf("<head>") + 6, scriptBuilder.toString())
            .toString();
        Okio.buffer(Okio.sink(indexFile)).writeUtf8(htmlStr).close();
    }

    public void deleteAllCache() {
        clearDir(rootDir);
    }

    public void deleteCategory() {
        clearDir(categoryDir);
    }

    public void deleteBundle(@NonNull File dir) {
        clearDir(dir);
    }

    /**
     * Deletes depth-first because File.delete removes only empty directories. The directory passed
     * in is itself deleted too.
     */
    private void clearDir(File dir) {
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                clearDir(file);
            }
        }
        dir.delete();
    }

    private boolean unpack(File src, File destDir) {
        final File bundleDirRoot = new File(destDir, BUNDLE_DIR);
        bundleDirRoot.mkdirs();
        final Archiver archiver = ArchiverFactory.createArchiver(ArchiveFormat.TAR, CompressionType.GZIP);
        try {
            archiver.extract(src, bundleDirRoot);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @NonNull
    private String getVersionFromCache(File versionFile) {
        String oldVersion = "";
        try {
            oldVersion = getContent(versionFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return oldVersion;
    }

    private void saveVersion(String version, File versionFile) throws IOException {
        Okio.buffer(Okio.sink(versionFile)).writeUtf8(version).close();
    }

    private String getContent(File file) throws IOException {
        return Okio.buffer(Okio.source(file)).readUtf8();
    }

    /**
     * Value object built by its Builder; it gives the unpacked bundle's folder and the URL path
     * that serves its index.html.
     */
    public static class BundleDescriptor {
        private File sourceDir;
        private String urlPath;

        public BundleDescriptor(Builder builder) {
            this.sourceDir = builder.sourceDir;
            this.urlPath = builder.urlPath;
        }

        public File getSourceDir() {
            return sourceDir;
        }

        public String getUrlPath() {
            return urlPath;
        }

        public static class Builder {
            private File sourceDir;
            private String urlPath;

            public Builder() {
            }

            public BundleDescriptor build() {
                return new BundleDescriptor(this);
            }

            public Builder setSourceDir(File sourceDir) {
                this.sourceDir = sourceDir;
                return this;
            }

            public Builder setUrlPath(String urlPath) {
                this.urlPath = urlPath;
                return this;
            }
        }
    }

}
