/*
 * Parses raw upload data without a server framework. multipart splits a request body at the
 * boundary taken from the Content-Type header and returns each part keyed by its field name, so a
 * later part with the same name replaces an earlier one. xlsxRows unzips a workbook into memory
 * and picks xl/worksheets/sheet1.xml, or else the first other sheetN entry in name order. It
 * resolves shared-string cells through xl/sharedStrings.xml and places each cell by the column
 * letters of its r reference, padding gaps with empty strings. readAll drains a stream into a byte
 * array and is also used for each zip entry.
 */
package stub.server;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the app's HTTP server (part of the server stand-in): reads multipart/form-data
 * bodies and the rows of an uploaded .xlsx workbook.
 */
public final class Uploads {

    /** One form part: its field name, the file name if any, and its bytes. */
    public static final class Part {
        public String name = "";
        public String filename;
        public byte[] data;

        public String text() {
            return new String(data, StandardCharsets.UTF_8).trim();
        }
    }

    private Uploads() {
    }

    /** Splits a body by the boundary named in the Content-Type header; parts keyed by field name. */
    public static Map<String, Part> multipart(String contentType, byte[] body) {
        Map<String, Part> parts = new LinkedHashMap<>();
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!m.find())
            return parts;
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            int next = indexOf(body, delimiter, start);
            if (next < 0)
                break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || headersEnd > next)
                break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n')
                end -= 2;
            Part part = new Part();
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            if (name.find())
                part.name = name.group(1);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (filename.find())
                part.filename = filename.group(1);
            part.data = new byte[Math.max(0, end - headersEnd - 4)];
            System.arraycopy(body, headersEnd + 4, part.data, 0, part.data.length);
            parts.put(part.name, part);
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++)
                if (data[i + j] != what[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /**
     * Rows of the first worksheet, each a list of cell texts from column A on (empty cells as "").
     * An xlsx is a zip; the cells are in xl/worksheets/sheet1.xml, and text cells point into
     * xl/sharedStrings.xml.
     */
    public static List<List<String>> xlsxRows(byte[] xlsx) throws Exception {
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(xlsx))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null)
                entries.put(entry.getName(), readAll(zip));
        }
        byte[] sheet = entries.get("xl/worksheets/sheet1.xml");
        for (String name : entries.keySet())
            if (sheet == null && name.matches("xl/worksheets/sheet\\d+\\.xml"))
                sheet = entries.get(name);
        if (sheet == null)
            throw new IOException("no worksheet in the workbook");

        List<String> shared = new ArrayList<>();
        if (entries.containsKey("xl/sharedStrings.xml")) {
            NodeList items = xml(entries.get("xl/sharedStrings.xml")).getElementsByTagNameNS("*", "si");
            for (int i = 0; i < items.getLength(); i++) {
                NodeList texts = ((Element) items.item(i)).getElementsByTagNameNS("*", "t");
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < texts.getLength(); j++)
                    if (!"rPh".equals(texts.item(j).getParentNode().getLocalName()))
                        sb.append(texts.item(j).getTextContent());
                shared.add(sb.toString());
            }
        }

        List<List<String>> rows = new ArrayList<>();
        NodeList rowNodes = xml(sheet).getElementsByTagNameNS("*", "row");
        for (int i = 0; i < rowNodes.getLength(); i++) {
            List<String> row = new ArrayList<>();
            NodeList cells = ((Element) rowNodes.item(i)).getElementsByTagNameNS("*", "c");
            for (int j = 0; j < cells.getLength(); j++) {
                Element cell = (Element) cells.item(j);
                int column = row.size();
                String ref = cell.getAttribute("r");
                if (!ref.isEmpty()) {
                    column = 0;
                    for (char c : ref.replaceAll("\\d", "").toCharArray())
                        column = column * 26 + (c - 'A' + 1);
                    column--;
                }
                String value;
                String type = cell.getAttribute("t");
                if ("inlineStr".equals(type)) {
                    value = cell.getTextContent();
                } else {
                    NodeList v = cell.getElementsByTagNameNS("*", "v");
                    value = v.getLength() == 0 ? "" : v.item(0).getTextContent();
                    if ("s".equals(type))
                        value = shared.get(Integer.parseInt(value.trim()));
                    else if (value.matches("-?\\d+\\.0"))
                        value = value.substring(0, value.length() - 2);
                }
                while (row.size() < column)
                    row.add("");
                row.add(value.trim());
            }
            rows.add(row);
        }
        return rows;
    }

    private static Document xml(byte[] data) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
