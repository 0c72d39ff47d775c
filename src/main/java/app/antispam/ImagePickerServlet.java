/*
 * Serves an image picker popup over the products folder under the ClientResPath property, and the
 * actions behind it, choosing the branch by the rpMode parameter. Modes 1 to 3 list one folder,
 * optionally deleting a named image first and filtering by NameSearch. Modes 4 and 5 run the
 * action parameter: 1 uploads a single image, 2 creates a folder, 3 unpacks a zip of images. Any
 * other mode emits the client script, three hidden action forms and the main form. Client state
 * lives in hidden fields (ImagePopFolderName, ImagePopFolderName2, ImagePopFolderName3 and
 * ImagePopToDelete) that the listing's click handlers fill before resubmitting imagepop_form.
 * Every branch appends to resultBuilder, which is written once at the end.
 */
package app.antispam;

import app.db.DbConnector;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import lombok.SneakyThrows;

/**
 * A threshold of 0 sends every multipart part to disk. The limits work out to 11 × 1 MiB × 5 = 55
 * MiB per file and 12 × 1 MiB × 5 = 60 MiB per request.
 */
@MultipartConfig(fileSizeThreshold = 0, maxFileSize = 11 * (1024 * 1024) * 5,
        maxRequestSize = 12 * (1024 * 1024) * 5)
@WebServlet(name = "ImagePickerPopJS", urlPatterns = { "/ImagePickerPopJS", "/ImagePickerPopJS.jsp" })
public class ImagePickerServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector connector,
            SessionSettings settings) {
        // The session check runs before any folder is created, listed, written or deleted.
        AppHelper.checkSession(request, response, settings, connector);
        String fieldBaseName = AppHelper.getScriptName(request);
        String successText = "";
        StringBuilder resultBuilder = new StringBuilder();
        // Selects the switch branch below and is passed to writeOutput at the end.
        int renderMode = AppHelper.getIntParam(request, "rpMode");
        String folderParam = "";
        String imageSrcBase = "";
        // The blank test uses getParamValue, but the folder itself is taken from the raw parameter
        // and passed through sanitizeFolder.
        if (AppHelper
                .isNotBlank(AppHelper.getParamValue(request, "f"))) {
            folderParam = AppHelper.sanitizeFolder(AppHelper.getRawParam(request, "f"));
            // A sanitized folder such as "abcd" yields imageSrcBase "abcd%7C" (a percent-encoded
            // pipe), giving image URLs like /res/img/items/abcd%7Cname.png, and folderParam
            // "abcd/" for filesystem paths. An empty result keeps both at the products root.
            if (!folderParam.isEmpty()) {
                imageSrcBase = folderParam + "%7C";
                folderParam = folderParam + "/";
            }
        }
        switch (renderMode) {
            case 1:
            case 2:
            case 3: {
                String basePath = settings.appProperties.getProperty("ClientResPath") + "/products/";
                // Creates the products root, including missing parents, so the listing below has a
                // folder to read on first use.
                boolean rootExists = new File(basePath).exists(); // Root Folder
                if (!rootExists) {
                    new File(basePath).mkdirs(); // Root Folder
                }
                List<File> folderList = null;
                // Images Folder
                basePath = settings.appProperties.getProperty("ClientResPath") + "/products/" + folderParam;
                String imageToDelete = AppHelper.getParamValue(request, "imagetodelete");
                if (AppHelper.isNotBlank(imageToDelete)) {
                    // Reset pop
                    AppHelper.appendHtml(resultBuilder, "<script>$$('ImagePopToDelete').value='';</script>");
                    // getName keeps only the last path segment of the parameter, so the target is
                    // always a direct child of basePath. Only an existing regular file is deleted.
                    File toDelete = new File(basePath + new File(imageToDelete).getName());
                    if (toDelete.exists() && toDelete.isFile()) {
                        toDelete.delete();
                    }
                }
                folderList = AppHelper.listFiles(basePath); // FolderList
                AppHelper.appendHtml(resultBuilder,
                        "<style>.imagepopdiv{" +
                                "    width: 200px;\n" +
                                "float: left;\n" +
                                "margin: 10px;\n" +
                                "height: 200px;\n" +
                                "}" +
                                ".timage{max-width: 150px; max-height: 150px;font-size: 150px;}" +
                                ".tsp{display:block;}" +
                                ".imagepopdivmax{  width: 100%;" +
                                "height: 100%;" +
                                "background: #fff;" +
                                "margin: 0;" +
                                "z-index: 5;" +
                                "position: absolute;\n" +
                                "top: 0;\n" +
                                "left: 0;\n" +
                                "right: 0;\n" +
                                "bottom: 0;" +
                                "}" +
                                ".imagepopdivmax .timage{max-width: 100%; " +
                                "max-height: calc( 100% - 55px );" +
                                "}</style>");
                AppHelper.appendHtml(resultBuilder, "<div "
                        + " class=\"scrolldiv table-responsive imagepoptable\">");

                // The heading appears only inside a subfolder. Its Goto-Top link clears all three
                // folder fields and resubmits, which returns the listing to the products root.
                if (!folderParam.isEmpty()) {
                    AppHelper.appendHtml(resultBuilder, "<h3>Folder: <b>" + folderParam
                            + "</b>    <span style='float: right;' class='link' onclick=\"$$('ImagePopFolderName').value='';"
                            + "$$('ImagePopFolderName2').value='';"
                            + "$$('ImagePopFolderName3').value='';"
                            + "$('#imagepop_form').submit();\">Goto-Top</span></h3><hr/>");
                }
                // The search is a case-sensitive substring test on file names and is applied only
                // to regular files; folders are always listed.
                String searchVal = AppHelper.getParamValue(request, "NameSearch");
                for (File imageFile : folderList) {
                    if (imageFile.isFile() && imageFile.exists()) {
                        if (AppHelper.isNotBlank(searchVal)) {
                            if (!(imageFile.getName().contains(searchVal))) {
                                // Name does not match search value
                                continue;
                            }
                        }
                        // Each image tile has a USE button, which passes the folder-prefixed name
                        // to pU.imagepicker.setSelectedData_Hide, and a DEL button. After
                        // confirmation, DEL puts the name in ImagePopToDelete and resubmits, which
                        // leads to the deletion at the top of this case. The name is
                        // JavaScript-escaped and then HTML-escaped because it sits in a JS string
                        // inside an HTML attribute.
                        AppHelper.appendHtml(resultBuilder,
                                "<div class=\"imagepopdiv text-center bordered  \" >" +
                                        "<img src='/res/img/items/" + imageSrcBase + AppHelper.escapeHtml(imageFile.getName())
                                        + "' class=\"img-squared timage link\" "
                                        + " onclick=\"$(this).parent().toggleClass('imagepopdivmax')\" "
                                        + " />" +
                                        " <span class='tsp' >" + AppHelper.escapeHtml(imageFile.getName()) + "</span >" +
                                        "<span class='tsp'>" +
                                        "<button onclick=\"$(this).parents('.imagepopdiv').removeClass('imagepopdivmax');"
                                        + "pU.imagepicker.setSelectedData_Hide('"
                                        + imageSrcBase + AppHelper.escapeHtml(AppHelper.escapeJsString(imageFile.getName())) + "')"
                                        + "\" >USE</button>" +
                                        " " + AppHelper.formatSize(imageFile.length()) + " " +
                                        "<button onclick=\"if(confirm('Are you sure you want to delete this image file?'))"
                                        + "{$$('ImagePopToDelete').value='" + AppHelper.escapeHtml(AppHelper.escapeJsString(imageFile.getName())) + "';"
                                        + "$('#imagepop_form').submit();}"
                                        + " \">DEL</button>" + "</span>" +
                                        "</div>");
                    } else {
                        // Anything that is not a regular file is shown as a folder tile. Clicking
                        // it writes the name into all three folder fields, so the listing and both
                        // upload forms move to that folder together.
                        AppHelper.appendHtml(resultBuilder,
                                "<div class=\"imagepopdiv  text-center bordered link "
                                        + "\" onclick=\"$$('ImagePopFolderName').value='" + imageFile.getName()
                                        + "';$$('ImagePopFolderName2').value='" + imageFile.getName()
                                        + "';$$('ImagePopFolderName3').value='" + imageFile.getName()
                                        + "';"
                                        + "$('#imagepop_form').submit();\""
                                        + " >" +
                                        "<i class=\"fa fa-folder img-squared timage\"></i>"
                                        + " <span class='tsp'>" + imageFile.getName() + "</span>" +
                                        "</div>");
                    }
                }
                AppHelper.appendHtml(resultBuilder, "</div>");
                break;
            }
            case 4:
            case 5: {
                // Collects tags such as <imagename val=...> or <foldername val=...>, which the
                // client reset handlers read with target.find(...).attr("val").
                StringBuilder jsonBuilder = new StringBuilder();
                switch (AppHelper.getIntParam(request, "action")) {
                    case 1: {
                        // Saves the ImageFile part under products/ plus the current folder, with a
                        // limit of 1024 × 200 = 204,800 bytes.
                        String imagename = AppHelper.uploadImage(request, settings, "ImageFile", "products/" + folderParam,
                                1024 * 200, false);
                        if (AppHelper.isNotBlank(imagename)) {
                            // The returned name is prefixed with imageSrcBase, so
                            // imageupload_resetHandler passes the same folder%7Cname form as the
                            // USE button.
                            jsonBuilder.append("<imagename val=\"" + imageSrcBase + AppHelper.escapeHtml(imagename) + "\" />");
                            settings.setHeaderBuffer("Image uploaded");
                        } else {
                            settings.setFooterBuffer("Could not upload/save image");
                        }
                        break;
                    }
                    case 2: {
                        // substringSafe keeps at most the first 4 characters of the sanitized
                        // name, matching the 4-character limit on the NewFolder input. For
                        // example, "photos" becomes "phot".
                        String folderName = AppHelper
                                .substringSafe(AppHelper.sanitizeFolder(AppHelper.getStringParam(request, "NewFolder")),
                                        0, 4);
                        String basePath;
                        File folder;
                        if (AppHelper.isNotBlank(folderName)) {
                            // New Folder Only
                            basePath = settings.appProperties.getProperty("ClientResPath") + "/products/"
                                    + folderName + "/";
                            folder = new File(basePath);
                            // mkdir creates a single level and returns false when the folder
                            // already exists, which shows "Could not create folder".
                            if (folder.mkdir()) {
                                jsonBuilder.append("<foldername val=\"" + folderName + "\" />");
                                settings.setHeaderBuffer("Folder Created");
                            } else {
                                settings.setFooterBuffer("Could not create folder");
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Upload Zip file
                        String[] uploads;
                        int imageIndex = 0;
                        String zipTarget, imgTargetOriginal;
                        String basePath;
                        // A null result means there is nothing to process. The code checks index 0
                        // for the extension and reads index 1 as the path of the stored file.
                        uploads = AppHelper.getUploadFiles(request, settings, "ZipFile");
                        if (uploads == null)
                            break;
                        // The extension test is case-sensitive, so only ".zip" passes, and an
                        // empty stored file is rejected as well.
                        if (uploads[0].substring(uploads[0].lastIndexOf(".")).equals(".zip")
                                && new File(uploads[1]).length() > 0) {
                            // Valid and uploaded
                            zipTarget = uploads[1];
                            String tmpDir = AppHelper.resolvePath(getContext(), "tmp/");
                            // Each extraction gets its own folder, named with the user id and a
                            // random number from 0 to 1,000,000, so concurrent uploads unpack
                            // apart.
                            imgTargetOriginal = tmpDir + "/" + "folder_" + settings.getUserId() + "_"
                                    + Math.round(Math.random() * 1000000) + "/";
                            File dir = new File(imgTargetOriginal);
                            dir.mkdirs();
                            // Unzip
                            AppHelper.unzipStream(new FileInputStream(new File(zipTarget)), imgTargetOriginal);
                            List<File> flist = AppHelper.listFilesRecursive(imgTargetOriginal);
                            // An archive that unpacks to nothing ends the request with a
                            // ConnectionException.
                            if (flist.isEmpty()) {
                                throw new ConnectionException("No Files Found");
                            }
                            // Copy to correct folder
                            for (File file2 : flist) {
                                try {
                                    // Only the base name is used, so images from nested folders in
                                    // the archive all land flat in the current folder.
                                    String fName = file2.getName();
                                    String fPath = file2.getPath();
                                    // Each file is validated and copied separately. An exception
                                    // skips only that file, is printed, and the loop continues.
                                    AppHelper.validateImage(fName, fPath);
                                    // Files over 204,800 bytes are skipped silently and are not
                                    // counted.
                                    if (file2.length() <= 1024 * 200) {
                                        // Keeping the last 20 characters preserves the extension.
                                        // For example, summer_beach_sunset_view.png (28
                                        // characters) becomes each_sunset_view.png.
                                        if (fName.length() > 20) {
                                            // Max filename 20 chars
                                            fName = fName.substring(fName.length() - 20);
                                        }
                                        basePath = settings.appProperties.getProperty("ClientResPath") + "/"
                                                + "products/" + folderParam;
                                        AppHelper.copyFile(fPath, basePath + "/" + fName);
                                        imageIndex++;
                                    }
                                } catch (Exception exception) {
                                    exception.printStackTrace(System.out);
                                }
                            }
                            // Delete folder
                            AppHelper.deleteRecursive(dir);
                            settings.setHeaderBuffer(imageIndex + " Images uploaded");
                        } else {
                            settings.setFooterBuffer("Uploaded file is  not a zip file");
                        }
                        // Try and cleanup uploaded files
                        AppHelper.clearUploads(settings);
                        break;
                    }
                }
                // For an action other than 1 to 3, jsonBuilder is empty and only the header or
                // footer state of settings is reported.
                AppHelper.appendResult(resultBuilder, settings, jsonBuilder.toString());
                break;
            }
            default: {
                // Javascript
                AppHelper.appendHtml(resultBuilder,
                        "<script> function showzippedimageuploadpop()\n"
                                + "{ $('#zipimageuploadpop').show().next().next().next().hide();}\n"
                                + "function hidezippedimageuploadpop()\n"
                                + "{ $('#zipimageuploadpop').hide().next().next().next().show();}\n"
                                +
                                "function zipimageupload_resetHandler()\n" +
                                "{var target=$('#" + fieldBaseName + "3_" + "responsetarget');\n" +
                                "$$('" + fieldBaseName + "3_" + "regeditform').reset();\n" +
                                "hidezippedimageuploadpop();\n" +
                                "}\n" +
                                // IMAGE
                                "function showimageuploadpop()\n" +
                                "{" +
                                " $('#imageuploadpop').show().next().next().hide();" +
                                "}\n" +
                                "function hideimageuploadpop()\n" +
                                "{" +
                                " $('#imageuploadpop').hide().next().next().show();" +
                                "}\n" +
                                "function imageupload_resetHandler()\n" +
                                "{" +
                                "var target=$('#" + fieldBaseName + "responsetarget');\n" +
                                "var nid=target.find(\"imagename\").attr(\"val\");\n" +
                                "$$('" + fieldBaseName + "regeditform').reset();\n" +
                                "$('#" + fieldBaseName + "regeditform').find('img.ThumbImage').attr('src','');" +
                                "hideimageuploadpop();\n" +
                                "if(nid){" +
                                "pU.imagepicker.setSelectedData_Hide(nid);\n" + // Load
                                "$('#imagepop_form').submit();\n" + // Refresh
                                "}" +
                                "}\n" +
                                // FOLDER
                                "function showimagefoldercreatepop()\n" +
                                "{" +
                                " $('#imagefoldercreatepop').show().next().hide();" +
                                "}\n" +
                                "function hideimagefoldercreatepop()\n" +
                                "{" +
                                " $('#imagefoldercreatepop').hide().next().show();" +
                                "}\n" +
                                "function imageupload_foldercreate_resetHandler()\n" +
                                "{" +
                                "var target=$('#" + fieldBaseName + "2_" + "responsetarget');\n" +
                                "var nid=target.find(\"foldername\").attr(\"val\");\n" +
                                "$$('" + fieldBaseName + "2_" + "regeditform').reset();\n" +
                                "hideimagefoldercreatepop();\n" +
                                "if(nid){" +
                                "$$('ImagePopFolderName').value=nid;" +
                                "$$('ImagePopFolderName2').value=nid;" +
                                "$$('ImagePopFolderName3').value=nid;" +
                                "$('#imagepop_form').submit();\n" + // Refresh
                                "}" +
                                "}\n" +
                                "\t</script>           ");

                AppHelper
                        .appendHtml(resultBuilder,
                                "<div id=\"zipimageuploadpop\"  style='display:none; padding:10px; '><h4 class=\"underline\">"
                                        + AppHelper.translate(settings, "Upload Zip File of Images(max 200kb per image) ")
                                        + "</h4>");
                // Zipped Images Upload Form
                AppHelper.openDataEntryForm(resultBuilder, settings, fieldBaseName + "3_",
                        new String[] { "rpMode", "4", "enctype",
                                "multipart/form-data",
                                "resetHandler",
                                "zipimageupload_resetHandler",
                                "action",
                                "ImagePickerPopJS.jsp",
                                "onpostformreset",
                                "hidezippedimageuploadpop" });
                // Add hidden field
                AppHelper.appendHiddenField(resultBuilder, settings,
                        "action", "3");
                // This field, with id ImagePopFolderName3, is filled by folder clicks so the zip
                // unpacks into the folder being viewed.
                AppHelper.appendHiddenField(resultBuilder, settings,
                        "f",
                        "",
                        new String[] { "id", "ImagePopFolderName3" });
                // The field name must stay ZipFile, the name getUploadFiles reads in action 3.
                AppHelper.appendFileInput(resultBuilder, settings,
                        "ZipFile", "Max file size 50MB");
                AppHelper.appendFormControls(resultBuilder, settings,
                        fieldBaseName + "3_",
                        AppHelper.translate(settings, "Cancel/Reset"),
                        AppHelper.translate(settings, "Upload"));
                AppHelper.appendHtml(resultBuilder, "</div>");
                AppHelper
                        .appendHtml(resultBuilder,
                                "<div id=\"imageuploadpop\"  style='display:none; padding:10px; '><h4 class=\"underline\">"
                                        + AppHelper.translate(settings, "Upload Image") + "</h4>");
                // Img Upload Form
                AppHelper.openDataEntryForm(resultBuilder, settings, fieldBaseName,
                        new String[] { "rpMode", "4",
                                "enctype",
                                "multipart/form-data",
                                "resetHandler",
                                "imageupload_resetHandler",
                                "action",
                                "ImagePickerPopJS.jsp",
                                "onpostformreset",
                                "hideimageuploadpop" });
                // Add hidden field
                AppHelper.appendHiddenField(resultBuilder, settings,
                        "action", "1");
                // Filled with the current folder the same way as ImagePopFolderName3, so single
                // uploads go into the folder being viewed.
                AppHelper.appendHiddenField(resultBuilder, settings,
                        "f",
                        "",
                        new String[] { "id", "ImagePopFolderName2" });
                // The field name must stay ImageFile, the name uploadImage reads in action 1.
                AppHelper.appendFileField(resultBuilder, settings,
                        "ImageFile", null,
                        "Max 200KB", null);
                AppHelper.appendFormControls(resultBuilder, settings,
                        fieldBaseName,
                        AppHelper.translate(settings, "Cancel/Reset"),
                        AppHelper.translate(settings, "Upload"));
                AppHelper.appendHtml(resultBuilder, "</div>");
                // New Folder Form
                AppHelper.appendHtml(resultBuilder,
                        "<div id=\"imagefoldercreatepop\"  style='display:none; padding:10px; '><h4 class=\"underline\">"
                                + AppHelper.translate(settings, "Create Folder") + "</h4>");
                // The folder form carries no folder field, matching action 2, which always creates
                // folders at the products root.
                AppHelper.openDataEntryForm(resultBuilder, settings, fieldBaseName + "2_",
                        new String[] { "rpMode", "4", "resetHandler",
                                "imageupload_foldercreate_resetHandler",
                                "action",
                                "ImagePickerPopJS.jsp",
                                "onpostformreset",
                                "hideimagefoldercreatepop" });
                // Add hidden field
                AppHelper.appendHiddenField(resultBuilder, settings,
                        "action", "2");
                // The 4-character limit mirrors the server-side cut to 4 characters in action 2.
                AppHelper.appendTextInputMaxLength(resultBuilder, settings,
                        "NewFolder",
                        "",
                        AppHelper.translate(settings, "Folder name"), 4);
                AppHelper.appendFormControls(resultBuilder, settings,
                        fieldBaseName + "2_",
                        AppHelper.translate(settings, "Back-to-View"),
                        AppHelper.translate(settings, "Create"));
                AppHelper.appendHtml(resultBuilder, "</div>");

                // MAIN
                AppHelper.appendPopupForm(resultBuilder, settings, "imagepicker", "imagepop", // EG imagepicker_pop
                        "ImagePickerPopJS.jsp",
                        // Add extra button - Upload
                        "<a onclick=\"showimageuploadpop()\" title=\""
                                + AppHelper.translate(settings, "Upload Image") + "\"><i class=\"glyphicon glyphicon-plus-sign\"></i> </a>" +
                                // Zip Images Upload
                                "<a style=\"margin-left:20px;\" onclick=\"showzippedimageuploadpop()\" title=\""
                                + AppHelper.translate(settings, "Upload Zipped Images") + "\"><i class=\"glyphicon glyphicon-level-up\"></i> </a>" +
                                // Folder Create
                                "<a style=\"margin-left:20px;\" onclick=\"showimagefoldercreatepop()\" title=\""
                                + AppHelper.translate(settings, "Create Folder") + "\"><i class=\"fa fa-folder-open\"></i> </a>",
                        // Extra attributes
                        new String[] { "id", "imagepop_form" });
                // Read back as the f parameter at the top of this method to choose the listed
                // folder.
                AppHelper.appendHiddenField(resultBuilder, settings,
                        "f",
                        "",
                        new String[] { "id", "ImagePopFolderName" });
                // To delete
                AppHelper.appendHiddenField(resultBuilder, settings,
                        "imagetodelete",
                        "",
                        new String[] { "id", "ImagePopToDelete" });

                // Read back as NameSearch to filter file names in the listing branch.
                AppHelper.appendSearchField(resultBuilder, settings, "NameSearch",
                        AppHelper.translate(settings, "Search by file name"));
                AppHelper.appendSearchFooter(resultBuilder, settings);
                break;
            }
        }
        // Every branch ends here with the accumulated HTML, and renderMode is passed on with it.
        AppHelper.writeOutput(request, response, connector, settings,
                AppHelper.translate(settings, ""), resultBuilder,
                renderMode, 1);
    }

    @Override
    public String getServletInfo() {
        return "ImagePickerPopJS";
    }
}
