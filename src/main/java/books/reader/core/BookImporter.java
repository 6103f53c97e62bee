/*
 * Unpacks a downloaded book into the folder that Book reads. importZip extracts a zip as it is.
 * importEpub follows the EPUB's container.xml to its OPF package, maps manifest ids to paths and
 * writes one plain-text file per spine entry, in reading order. Both methods create the folder
 * first and delete the downloaded file only after everything succeeds, so a failure throws and
 * leaves the file in books/.
 */
package books.reader.core;

import android.text.Html;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Turns a downloaded file in books/ into the book's folder of chapters.
 */
public class BookImporter {

    /**
     * Unzips books/&lt;id&gt;.zip into books/&lt;id&gt; and deletes the zip.
     */
    public static void importZip(String id) throws IOException {
        File zip = new File(StorageUtils.booksDir(), id + ".zip");
        File folder = StorageUtils.bookFolder(id);
        // mkdirs returns false when the folder already exists; its result is not needed, because
        // unzip reports any failure.
        folder.mkdirs();
        if (!FileUtils.unzip(folder.getPath(), zip.getPath()))
            throw new IOException("Cannot unzip " + zip);
        zip.delete();
    }

    /**
     * Reads books/&lt;id&gt; (an EPUB: container.xml, then the OPF's spine) into numbered .txt
     * chapters in books/&lt;id without ".epub"&gt;, each XHTML turned to plain text, and deletes the
     * EPUB.
     */
    public static void importEpub(String id) throws Exception {
        File epub = new File(StorageUtils.booksDir(), id);
        File folder = StorageUtils.bookFolder(id);
        folder.mkdirs();
        try (ZipFile zip = new ZipFile(epub)) {
            // The namespace "*" matches rootfile in whatever namespace the container declares;
            // only the first rootfile is used.
            Element rootFile = (Element) parse(zip, "META-INF/container.xml")
                    .getElementsByTagNameNS("*", "rootfile").item(0);
            String opfPath = rootFile.getAttribute("full-path");
            // Manifest hrefs are relative to the OPF. For "OEBPS/content.opf" the base is
            // "OEBPS/", so href "ch1.xhtml" is read as "OEBPS/ch1.xhtml"; an OPF at the root gives
            // base "".
            String base = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
            Document opf = parse(zip, opfPath);
            // Maps each manifest id to its href; each spine itemref's idref is looked up here.
            HashMap<String, String> hrefs = new HashMap<String, String>();
            NodeList items = opf.getElementsByTagNameNS("*", "item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                hrefs.put(item.getAttribute("id"), item.getAttribute("href"));
            }
            NodeList spine = opf.getElementsByTagNameNS("*", "itemref");
            for (int i = 0; i < spine.getLength(); i++) {
                String href = hrefs.get(((Element) spine.item(i)).getAttribute("idref"));
                String xhtml = new String(read(zip, base + href), StandardCharsets.UTF_8);
                // Cutting the text to start at <body drops the head, so title and style text don't
                // end up in the chapter.
                int body = xhtml.indexOf("<body");
                if (body >= 0) xhtml = xhtml.substring(body);
                String text = Html.fromHtml(xhtml).toString().trim();
                try (OutputStream output = new FileOutputStream(
                        new File(folder, String.format("%03d.txt", i + 1)))) {
                    output.write(text.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        // Reached only when every chapter was written; an exception above leaves the EPUB in
        // place.
        epub.delete();
    }

    /**
     * Parses a zip entry as XML with namespaces turned on, which the "*" lookups need.
     */
    private static Document parse(ZipFile zip, String name) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(read(zip, name)));
    }

    private static byte[] read(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        // A missing entry fails the whole import, and the message names the entry.
        if (entry == null) throw new IOException("No " + name + " in the EPUB");
        try (InputStream input = zip.getInputStream(entry)) {
            return input.readAllBytes();
        }
    }
}
