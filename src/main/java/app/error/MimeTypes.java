/*
 * Maps a file name to a MIME content type in two stages: the JDK file name map from URLConnection
 * is consulted first, and only when it has no answer is the name's extension looked up in a static
 * table of web, audio, font, Microsoft Office and OpenDocument types. The table is filled once by
 * the static initializer and only read afterwards, so each call is a plain lookup that changes no
 * state. Names that neither source knows produce null.
 */
package app.error;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * Resolves content types for file names, with a fallback map of commonly used file extensions.
 *
 * @see java.net.FileNameMap#getContentTypeFor(String)
 *
 */
public class MimeTypes
{

    /**
     * The static map of known content types
     */
    private final static Map<String, String> contentTypes =
            new HashMap<>();

    /**
     * Keys are bare lower-case extensions without the dot, matching what
     * FilenameUtils.getExtension returns; several extensions share one type, such as html and htm
     * or xml and xsl. Because HashMap.put replaces an earlier value, a repeated key here would
     * keep only its last type.
     */
    static
    {
        // Web page, script, stylesheet, markup and audio types.
        contentTypes.put("js", "application/javascript");
        contentTypes.put("css", "text/css");
        contentTypes.put("txt", "text/plain");
        contentTypes.put("html", "text/html");
        contentTypes.put("htm", "text/html");
        contentTypes.put("xml", "application/xml");
        contentTypes.put("xsl", "application/xml");
        contentTypes.put("mp3", "audio/mpeg");
        contentTypes.put("ogg", "audio/ogg");
        // Font formats, with SVG placed among them.
        contentTypes.put("eot", "application/vnd.ms-fontobject");
        contentTypes.put("otf", "application/x-font-opentype");
        contentTypes.put("svg", "image/svg+xml");
        contentTypes.put("ttf", "application/x-font-truetype");
        contentTypes.put("woff", "application/font-woff");
        contentTypes.put("woff2", "font/woff2");
        // Word formats: legacy binary, then Open XML document and template, then their
        // macro-enabled variants.
        contentTypes.put("doc", "application/msword");
        contentTypes.put("dot", "application/msword");
        contentTypes.put("docx",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        contentTypes.put("dotx",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
        contentTypes.put("docm",
                "application/vnd.ms-word.document.macroEnabled.12");
        contentTypes.put("dotm",
                "application/vnd.ms-word.template.macroEnabled.12");
        // Excel formats covering workbooks, templates, add-ins and the binary workbook.
        contentTypes.put("xls", "application/vnd.ms-excel");
        contentTypes.put("xlt", "application/vnd.ms-excel");
        contentTypes.put("xla", "application/vnd.ms-excel");
        contentTypes.put("xlsx",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        contentTypes.put("xltx",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
        contentTypes.put("xlsm",
                "application/vnd.ms-excel.sheet.macroEnabled.12");
        contentTypes.put("xltm",
                "application/vnd.ms-excel.template.macroEnabled.12");
        contentTypes.put("xlam",
                "application/vnd.ms-excel.addin.macroEnabled.12");
        contentTypes.put("xlsb",
                "application/vnd.ms-excel.sheet.binary.macroEnabled.12");
        // PowerPoint formats, legacy first and then Open XML and macro-enabled variants.
        contentTypes.put("ppt", "application/vnd.ms-powerpoint");
        contentTypes.put("pot", "application/vnd.ms-powerpoint");
        contentTypes.put("pps", "application/vnd.ms-powerpoint");
        contentTypes.put("ppa", "application/vnd.ms-powerpoint");
        contentTypes.put("pptx",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        contentTypes.put("potx",
                "application/vnd.openxmlformats-officedocument.presentationml.template");
        contentTypes.put("ppsx",
                "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
        contentTypes.put("ppam",
                "application/vnd.ms-powerpoint.addin.macroEnabled.12");
        contentTypes.put("pptm",
                "application/vnd.ms-powerpoint.presentation.macroEnabled.12");
        contentTypes.put("potm",
                "application/vnd.ms-powerpoint.presentation.macroEnabled.12");
        contentTypes.put("ppsm",
                "application/vnd.ms-powerpoint.slideshow.macroEnabled.12");
        // OpenDocument types for text, graphics, presentations, spreadsheets and other documents,
        // plus the office extension package.
        contentTypes.put("odt", "application/vnd.oasis.opendocument.text");
        contentTypes.put("ott",
                "application/vnd.oasis.opendocument.text-template");
        contentTypes.put("oth", "application/vnd.oasis.opendocument.text-web");
        contentTypes.put("odm",
                "application/vnd.oasis.opendocument.text-master");
        contentTypes.put("odg", "application/vnd.oasis.opendocument.graphics");
        contentTypes.put("otg",
                "application/vnd.oasis.opendocument.graphics-template");
        contentTypes.put("odp",
                "application/vnd.oasis.opendocument.presentation");
        contentTypes.put("otp",
                "application/vnd.oasis.opendocument.presentation-template");
        contentTypes.put("ods",
                "application/vnd.oasis.opendocument.spreadsheet");
        contentTypes.put("ots",
                "application/vnd.oasis.opendocument.spreadsheet-template");
        contentTypes.put("odc", "application/vnd.oasis.opendocument.chart");
        contentTypes.put("odf", "application/vnd.oasis.opendocument.formula");
        contentTypes.put("odb", "application/vnd.oasis.opendocument.database");
        contentTypes.put("odi", "application/vnd.oasis.opendocument.image");
        contentTypes.put("oxt", "application/vnd.openofficeorg.extension");
    }

    /**
     * Determines the content type of a file name. The inbuilt java file name map is asked first; if it yields no
     * content type, the extension of the file name is looked up in the map of known content types.
     *
     * @param fileName A full file pathname, such as would normally be used in the href of a link.
     * @return The content type if sufficient information could be extracted from the filename.
     *
     */
    public static String getContentType(String fileName)
    {
        String contentType = URLConnection.getFileNameMap().getContentTypeFor(
                fileName);

        // The fallback is case-sensitive on the extension after the last dot: "Report.DOCX" yields
        // "DOCX", which has no entry, and a name without a dot yields an empty extension, which
        // has no entry either; both return null here.
        if ((contentType == null) || contentType.isEmpty())
        {
            String extension = FilenameUtils.getExtension(fileName);
            return contentTypes.get(extension);
        }
        // A non-empty answer from the JDK map wins, even where the table lists a different type.
        return contentType;
    }
}
