/*
 * Classifies files by extension or MIME type into integer type codes, then sorts those codes into
 * audio, video, image, playlist, DRM and archive kinds by numeric range. The static block fills
 * two maps through addFileType: one from extension to MediaFileType (code plus MIME type) and one
 * from MIME type back to code. Lookups give 0 or null for unknown input. The is* tests then
 * compare a code against inclusive FIRST/LAST bounds, so a code's numeric value, not where it is
 * declared or what it is named, decides its kind. Document kinds have no range and are matched one
 * code at a time.
 */
package com.ly.sbtvd.D203player.Common;

import android.support.v4.util.ArrayMap;

public class FileType {
    public static final int FILE_TYPE_MP3 = 1;
    public static final int FILE_TYPE_M4A = 2;
    public static final int FILE_TYPE_WAV = 3;
    public static final int FILE_TYPE_AMR = 4;
    public static final int FILE_TYPE_AWB = 5;
    public static final int FILE_TYPE_WMA = 6;
    public static final int FILE_TYPE_OGG = 7;
    public static final int FILE_TYPE_AAC = 8;
    public static final int FILE_TYPE_MKA = 9;
    public static final int FILE_TYPE_FLAC = 10;

    public static final int FILE_TYPE_MID = 11;
    public static final int FILE_TYPE_SMF = 12;
    public static final int FILE_TYPE_IMY = 30;
    public static final int FILE_TYPE_AU = 13;
    public static final int FILE_TYPE_RMI = 14;
    public static final int FILE_TYPE_AIF = 15;
    public static final int FILE_TYPE_RA = 16;
    public static final int FILE_TYPE_OGA = 17;
    /**
     * Audio is 1 to 30 inclusive, so codes declared after these bounds (MP2 18 through M4R 22)
     * still count as audio. A new audio code must lie in 1..30 to be seen as audio.
     */
    private static final int FIRST_AUDIO_FILE_TYPE = FILE_TYPE_MP3;
    private static final int LAST_AUDIO_FILE_TYPE = FILE_TYPE_IMY;
    public static final int FILE_TYPE_MP2 = 18;
    public static final int FILE_TYPE_MMF = 20;
    public static final int FILE_TYPE_APE = 19;
    public static final int FILE_TYPE_WV = 21;
    public static final int FILE_TYPE_M4R = 22;

    public static final int FILE_TYPE_3GPP = 33;
    public static final int FILE_TYPE_3GPP2 = 34;
    public static final int FILE_TYPE_MP4 = 31;
    public static final int FILE_TYPE_M4V = 32;
    public static final int FILE_TYPE_WMV = 35;
    public static final int FILE_TYPE_ASF = 36;
    public static final int FILE_TYPE_MKV = 37;
    public static final int FILE_TYPE_WEBM = 60;
    public static final int FILE_TYPE_TS = 49;
    public static final int FILE_TYPE_AVI = 39;
    public static final int FILE_TYPE_MPEG = 43;
    public static final int FILE_TYPE_MPG = 44;
    /**
     * Video is 31 to 60 inclusive. MPA 41 through SWF 53, declared after these bounds, fall inside
     * it, and WEBM at 60 is the top.
     */
    private static final int FIRST_VIDEO_FILE_TYPE = FILE_TYPE_MP4;
    private static final int LAST_VIDEO_FILE_TYPE = FILE_TYPE_WEBM;
    public static final int FILE_TYPE_MPA = 41;
    public static final int FILE_TYPE_MPV2 = 45;
    public static final int FILE_TYPE_MOV = 46;
    public static final int FILE_TYPE_QT = 47;
    public static final int FILE_TYPE_RM = 48;
    public static final int FILE_TYPE_FLV = 50;
    public static final int FILE_TYPE_RMVB = 51;
    public static final int FILE_TYPE_VOB = 52;
    public static final int FILE_TYPE_SWF = 53;

    public static final int FILE_TYPE_JPEG = 61;
    public static final int FILE_TYPE_GIF = 62;
    public static final int FILE_TYPE_PNG = 63;
    public static final int FILE_TYPE_BMP = 64;
    public static final int FILE_TYPE_WBMP = 65;
    public static final int FILE_TYPE_WEBP = 90;
    public static final int FILE_TYPE_COD = 66;
    public static final int FILE_TYPE_IEF = 67;
    public static final int FILE_TYPE_JFIF = 68;
    public static final int FILE_TYPE_SVG = 69;
    public static final int FILE_TYPE_TIF = 70;
    public static final int FILE_TYPE_TIFF = 71;
    public static final int FILE_TYPE_ras = 72;
    public static final int FILE_TYPE_cmx = 73;
    public static final int FILE_TYPE_ICO = 74;
    public static final int FILE_TYPE_PNM = 75;
    public static final int FILE_TYPE_PBM = 76;
    public static final int FILE_TYPE_PGM = 77;
    public static final int FILE_TYPE_PPM = 78;
    public static final int FILE_TYPE_RGB = 79;
    public static final int FILE_TYPE_XBM = 80;
    public static final int FILE_TYPE_XPM = 81;
    public static final int FILE_TYPE_XWD = 82;
    /**
     * Image is 61 to 90 inclusive, with WEBP at 90 as the top and 83 to 89 unused.
     */
    private static final int FIRST_IMAGE_FILE_TYPE = FILE_TYPE_JPEG;
    private static final int LAST_IMAGE_FILE_TYPE = FILE_TYPE_WEBP;
    public static final int FILE_TYPE_HTTPLIVE = 100;
    public static final int FILE_TYPE_M3U = 91;
    public static final int FILE_TYPE_PLS = 92;
    public static final int FILE_TYPE_WPL = 93;
    /**
     * Playlist is 91 to 100 inclusive, so HTTPLIVE at 100 counts as a playlist alongside M3U, PLS
     * and WPL.
     */
    private static final int FIRST_PLAYLIST_FILE_TYPE = FILE_TYPE_M3U;
    private static final int LAST_PLAYLIST_FILE_TYPE = FILE_TYPE_HTTPLIVE;
    public static final int FILE_TYPE_FL = 101;
    /**
     * The DRM range holds only code 101.
     */
    private static final int FIRST_DRM_FILE_TYPE = FILE_TYPE_FL;
    private static final int LAST_DRM_FILE_TYPE = FILE_TYPE_FL;
    /**
     * Codes 102 to 108 fall in no range; each has its own equality test further down.
     */
    public static final int FILE_TYPE_TEXT = 102;
    public static final int FILE_TYPE_HTML = 103;
    public static final int FILE_TYPE_PDF = 104;
    public static final int FILE_TYPE_XML = 105;
    public static final int FILE_TYPE_MS_WORD = 106;
    public static final int FILE_TYPE_MS_EXCEL = 107;
    public static final int FILE_TYPE_MS_POWERPOINT = 108;
    public static final int FILE_TYPE_ZIP = 201;
    public static final int FILE_TYPE_7Z = 202;
    public static final int FILE_TYPE_JAR = 203;
    public static final int FILE_TYPE_RAR = 204;
    public static final int FILE_TYPE_GZIP = 205;
    public static final int FILE_TYPE_TAR = 206;
    public static final int FILE_TYPE_BZ = 220;
    /**
     * Archives span 201 to 220 inclusive; 207 to 219 hold no code.
     */
    private static final int FIRST_ZIP_FILE_TYPE = FILE_TYPE_ZIP;
    private static final int LAST_ZIP_FILE_TYPE = FILE_TYPE_BZ;

    /**
     * Keys are lower-case extensions without the dot. getFileTypeByPath lower-cases before looking
     * up, but getMediaFileType and getFileTypeByExt do not, so "MP3" matches only through
     * getFileTypeByPath.
     */
    private static final ArrayMap<String, MediaFileType> sFileTypeMap = new ArrayMap<>();
    /**
     * When several extensions share a MIME type, the last addFileType call wins. For example,
     * audio/mpeg ends as FILE_TYPE_M4R and video/mpeg as FILE_TYPE_SWF, which are still inside
     * their audio and video ranges.
     */
    private static final ArrayMap<String, Integer> sMimeTypeMap = new ArrayMap<>();

    /**
     * Registering one extension twice replaces its MediaFileType with the later MIME type, while
     * both MIME types keep a reverse entry. "aac" ends with audio/aac-adts, and audio/aac still
     * maps to FILE_TYPE_AAC.
     */
    static void addFileType(String extension, int fileType, String mimeType) {
        sFileTypeMap.put(extension, new MediaFileType(fileType, mimeType));
        sMimeTypeMap.put(mimeType, fileType);
    }

    static {
        addFileType("mp3", FILE_TYPE_MP3, "audio/mpeg");
        addFileType("mpga", FILE_TYPE_MP3, "audio/mpeg");

        addFileType("m4a", FILE_TYPE_M4A, "audio/mp4");
        addFileType("wav", FILE_TYPE_WAV, "audio/x-wav");
        addFileType("amr", FILE_TYPE_AMR, "audio/amr");
        addFileType("awb", FILE_TYPE_AWB, "audio/amr-wb");
        addFileType("wma", FILE_TYPE_WMA, "audio/x-ms-wma");
        addFileType("ogg", FILE_TYPE_OGG, "audio/ogg");
        // The ogg extension now resolves to application/ogg, and the next call remaps that MIME
        // type to FILE_TYPE_OGA.
        addFileType("ogg", FILE_TYPE_OGG, "application/ogg");
        addFileType("oga", FILE_TYPE_OGA, "application/ogg");
        addFileType("aac", FILE_TYPE_AAC, "audio/aac");
        addFileType("aac", FILE_TYPE_AAC, "audio/aac-adts");
        addFileType("mka", FILE_TYPE_MKA, "audio/x-matroska");

        addFileType("smf", FILE_TYPE_SMF, "audio/sp-midi");

        addFileType("imy", FILE_TYPE_IMY, "audio/imelody");
        addFileType("mid", FILE_TYPE_MID, "audio/midi");
        addFileType("midi", FILE_TYPE_MID, "audio/midi");
        addFileType("xmf", FILE_TYPE_MID, "audio/midi");
        addFileType("rtttl", FILE_TYPE_MID, "audio/midi");
        addFileType("rtx", FILE_TYPE_MID, "audio/midi");
        addFileType("ota", FILE_TYPE_MID, "audio/midi");
        addFileType("mxmf", FILE_TYPE_MID, "audio/midi");

        addFileType("au", FILE_TYPE_AU, "audio/basic");
        addFileType("snd", FILE_TYPE_AU, "audio/basic");
        addFileType("rmi", FILE_TYPE_RMI, "audio/mid");
        addFileType("aif", FILE_TYPE_AIF, "audio/x-aiff");
        addFileType("aifc", FILE_TYPE_AIF, "audio/x-aiff");
        addFileType("aiff", FILE_TYPE_AIF, "audio/x-aiff");
        addFileType("ra", FILE_TYPE_RA, "audio/x-pn-realaudio");
        addFileType("ram", FILE_TYPE_RA, "audio/x-pn-realaudio");
        addFileType("flac", FILE_TYPE_FLAC, "audio/flac");
        addFileType("mp2", FILE_TYPE_MP2, "audio/mpeg");
        addFileType("mmf", FILE_TYPE_MMF, "audio/mpeg");
        addFileType("ape", FILE_TYPE_APE, "audio/mpeg");
        addFileType("wv", FILE_TYPE_WV, "audio/mpeg");
        addFileType("m4r", FILE_TYPE_M4R, "audio/mpeg");

        addFileType("mpeg", FILE_TYPE_MPEG, "video/mpeg");
        addFileType("mpg", FILE_TYPE_MPG, "video/mpeg");
        addFileType("mp4", FILE_TYPE_MP4, "video/mp4");
        addFileType("m4v", FILE_TYPE_M4V, "video/mp4");
        addFileType("3gp", FILE_TYPE_3GPP, "video/3gpp");
        addFileType("3gpp", FILE_TYPE_3GPP, "video/3gpp");
        addFileType("3g2", FILE_TYPE_3GPP2, "video/3gpp2");
        addFileType("3gpp2", FILE_TYPE_3GPP2, "video/3gpp2");
        addFileType("mkv", FILE_TYPE_MKV, "video/x-matroska");
        addFileType("webm", FILE_TYPE_WEBM, "video/webm");
        addFileType("ts", FILE_TYPE_TS, "video/mp2ts");
        addFileType("avi", FILE_TYPE_AVI, "video/avi");
        addFileType("wmv", FILE_TYPE_WMV, "video/x-ms-wmv");
        addFileType("asf", FILE_TYPE_ASF, "video/x-ms-asf");
        addFileType("mpa", FILE_TYPE_MPA, "video/mpeg");

        addFileType("mpv2", FILE_TYPE_MPV2, "video/mpeg");
        addFileType("mov", FILE_TYPE_MOV, "video/quicktime");
        addFileType("qt", FILE_TYPE_QT, "video/quicktime");
        addFileType("flv", FILE_TYPE_FLV, "flv-application/octet-stream");
        addFileType("rmvb", FILE_TYPE_RMVB, "video/vnd.rn-realvideo");
        addFileType("rm", FILE_TYPE_RM, "video/vnd.rn-realvideo");
        addFileType("vob", FILE_TYPE_VOB, "video/mpeg");
        addFileType("swf", FILE_TYPE_SWF, "video/mpeg");

        addFileType("jpg", FILE_TYPE_JPEG, "image/jpeg");
        addFileType("jpeg", FILE_TYPE_JPEG, "image/jpeg");
        addFileType("gif", FILE_TYPE_GIF, "image/gif");
        addFileType("png", FILE_TYPE_PNG, "image/png");
        addFileType("bmp", FILE_TYPE_BMP, "image/x-ms-bmp");

        addFileType("wbmp", FILE_TYPE_WBMP, "image/vnd.wap.wbmp");
        addFileType("webp", FILE_TYPE_WEBP, "image/webp");
        addFileType("cod", FILE_TYPE_COD, "image/cis-cod");
        addFileType("ief", FILE_TYPE_IEF, "image/ief");
        addFileType("jfif", FILE_TYPE_JFIF, "image/pipeg");
        addFileType("svg", FILE_TYPE_SVG, "image/svg+xml");
        addFileType("tif", FILE_TYPE_TIF, "image/tiff");
        addFileType("tiff", FILE_TYPE_TIFF, "image/tiff");
        addFileType("ras", FILE_TYPE_ras, "image/x-cmu-raster");
        addFileType("cmx", FILE_TYPE_cmx, "image/x-cmx");
        addFileType("ico", FILE_TYPE_ICO, "image/x-icon");
        addFileType("pnm", FILE_TYPE_PNM, "image/x-portable-anymap");
        addFileType("pbm", FILE_TYPE_PBM, "image/x-portable-bitmap");
        addFileType("pgm", FILE_TYPE_PGM, "image/x-portable-graymap");
        addFileType("ppm", FILE_TYPE_PPM, "image/x-portable-pixmap");
        addFileType("rgb", FILE_TYPE_RGB, "image/x-rgb");
        addFileType("xbm", FILE_TYPE_XBM, "image/x-xbitmap");
        addFileType("xpm", FILE_TYPE_XPM, "image/x-xpixmap");
        addFileType("xwd", FILE_TYPE_XWD, "image/x-xwindowdump");

        addFileType("m3u", FILE_TYPE_M3U, "audio/x-mpegurl");
        addFileType("m3u", FILE_TYPE_M3U, "application/x-mpegurl");
        addFileType("pls", FILE_TYPE_PLS, "audio/x-scpls");
        addFileType("wpl", FILE_TYPE_WPL, "application/vnd.ms-wpl");

        // m3u8 ends with audio/x-mpegurl as its MIME type. That MIME type, first put for m3u, is
        // remapped here to FILE_TYPE_HTTPLIVE; both codes are in the playlist range.
        addFileType("m3u8", FILE_TYPE_HTTPLIVE, "application/vnd.apple.mpegurl");
        addFileType("m3u8", FILE_TYPE_HTTPLIVE, "audio/mpegurl");
        addFileType("m3u8", FILE_TYPE_HTTPLIVE, "audio/x-mpegurl");

        addFileType("fl", FILE_TYPE_FL, "application/x-android-drm-fl");

        addFileType("txt", FILE_TYPE_TEXT, "text/plain");
        addFileType("htm", FILE_TYPE_HTML, "text/html");
        addFileType("html", FILE_TYPE_HTML, "text/html");
        addFileType("xml", FILE_TYPE_XML, "text/xml");
        addFileType("pdf", FILE_TYPE_PDF, "application/pdf");
        addFileType("doc", FILE_TYPE_MS_WORD, "application/msword");
        addFileType("docx", FILE_TYPE_MS_WORD, "application/msword");
        addFileType("xls", FILE_TYPE_MS_EXCEL, "application/vnd.ms-excel");
        addFileType("xlsx", FILE_TYPE_MS_EXCEL, "application/vnd.ms-excel");
        addFileType("ppt", FILE_TYPE_MS_POWERPOINT, "application/mspowerpoint");
        addFileType("pptx", FILE_TYPE_MS_POWERPOINT, "application/mspowerpoint");

        addFileType("zip", FILE_TYPE_ZIP, "application/zip");
        addFileType("7z", FILE_TYPE_7Z, "application/x-7z-compressed");
        addFileType("jar", FILE_TYPE_JAR, "application/java-archive");
        addFileType("tar", FILE_TYPE_TAR, "application/x-tar");
        addFileType("rar", FILE_TYPE_RAR, "application/x-rar-compressed");
        addFileType("gz", FILE_TYPE_GZIP, "application/x-gzip");
        addFileType("tgz", FILE_TYPE_GZIP, "application/x-gzip");
        addFileType("bz", FILE_TYPE_BZ, "application/x-bzip2");
        addFileType("bz2", FILE_TYPE_BZ, "application/x-bzip2");
        addFileType("tbz", FILE_TYPE_BZ, "application/x-bzip2");
    }

    /**
     * An unknown MIME type gives code 0, which lies in no range, so the result is false. DRM,
     * document and archive types are not counted as media either.
     */
    public static boolean isMimeTypeMedia(String mimeType) {
        int fileType = getFileTypeForMimeType(mimeType);

        return isAudio(fileType) || isVideo(fileType) || isImage(fileType)
                || isPlayListFileType(fileType);
    }

    /**
     * Takes the text after the last dot as it is, so its case must match the lower-case keys. A
     * path with no dot gives null. A dot only in a directory name, as in "/a.b/file", looks up
     * "b/file" and also gives null.
     */
    public static MediaFileType getMediaFileType(String path) {
        MediaFileType mediaFileType;
        int lastDot = path.lastIndexOf(".");
        if (lastDot >= 0) {
            mediaFileType = sFileTypeMap.get(path.substring(lastDot + 1));
        } else {
            mediaFileType = null;
        }
        return mediaFileType;
    }

    /**
     * ext must be given without the dot and in lower case; an unknown extension gives 0.
     */
    public static int getFileTypeByExt(String ext) {
        int re = 0;
        MediaFileType mediaFileType = sFileTypeMap.get(ext);
        if (mediaFileType != null) {
            re = mediaFileType.fileType;
        }
        return re;
    }

    /**
     * Lower-cases the extension, so "Movie.MKV" gives FILE_TYPE_MKV (37). No dot or an unknown
     * extension gives 0, which every is* test rejects.
     */
    public static int getFileTypeByPath(String path) {
        int lastDot = path.lastIndexOf(".");
        if (lastDot >= 0) {
            MediaFileType mediaFileType = sFileTypeMap.get(path.substring(lastDot + 1).toLowerCase());
            if (mediaFileType != null) {
                return mediaFileType.fileType;
            }
        }
        return 0;
    }

    /**
     * Removes the directory part only when something follows the last slash, then removes the
     * extension. "/sdcard/a.mp3" gives "a". ".nomedia" stays whole, because a dot at index 0 is
     * not treated as an extension.
     */
    public static String getFileTitle(String path) {
        String re;
        int lastSeparator = path.lastIndexOf('/');
        if (lastSeparator >= 0 && (lastSeparator + 1) < path.length()) {
            path = path.substring(lastSeparator + 1);
        }
        int lastDot = path.lastIndexOf('.');
        re = (lastDot > 0) ? path.substring(0, lastDot) : path;
        return re;
    }

    /**
     * A reverse lookup; for a shared MIME type it gives the code of the last extension registered
     * with it.
     */
    public static int getFileTypeForMimeType(String mimeType) {
        Integer value = sMimeTypeMap.get(mimeType);
        return (value == null ? 0 : value.intValue());
    }

    /**
     * Uses the same case-sensitive extension lookup as getMediaFileType, so it gives null where
     * that method does.
     */
    public static String getMimeTypeForFile(String path) {
        MediaFileType mediaFileType = getMediaFileType(path);
        return (mediaFileType == null ? null : mediaFileType.mimeType);
    }

    /**
     * An immutable pair stored for each extension key.
     */
    public static class MediaFileType {
        public final int fileType;
        public final String mimeType;

        MediaFileType(int fileType, String mimeType) {
            this.fileType = fileType;
            this.mimeType = mimeType;
        }
    }

    /**
     * The bounds are inclusive, and unused gaps such as 23 to 29 would still pass.
     */
    public static boolean isAudio(int fileType) {
        return FIRST_AUDIO_FILE_TYPE <= fileType && fileType <= LAST_AUDIO_FILE_TYPE;
    }

    public static boolean isVideo(int fileType) {
        return FIRST_VIDEO_FILE_TYPE <= fileType && fileType <= LAST_VIDEO_FILE_TYPE;
    }

    public static boolean isImage(int fileType) {
        return FIRST_IMAGE_FILE_TYPE <= fileType && fileType <= LAST_IMAGE_FILE_TYPE;
    }

    public static boolean isPlayListFileType(int fileType) {
        return FIRST_PLAYLIST_FILE_TYPE <= fileType && fileType <= LAST_PLAYLIST_FILE_TYPE;
    }

    public static boolean isDrmFileType(int fileType) {
        return FIRST_DRM_FILE_TYPE <= fileType && fileType <= LAST_DRM_FILE_TYPE;
    }

    /**
     * Each document test below compares against a single code, because these kinds have no range.
     */
    public static boolean isTxt(int fileType) {
        return fileType == FILE_TYPE_TEXT;
    }

    public static boolean isHTML(int fileType) {
        return fileType == FILE_TYPE_HTML;
    }

    public static boolean isPDF(int fileType) {
        return fileType == FILE_TYPE_PDF;
    }

    public static boolean isXML(int fileType) {
        return fileType == FILE_TYPE_XML;
    }

    public static boolean isZIP(int fileType) {
        return FIRST_ZIP_FILE_TYPE <= fileType && fileType <= LAST_ZIP_FILE_TYPE;
    }

    public static boolean isWord(int fileType) {
        return fileType == FILE_TYPE_MS_WORD;
    }

    public static boolean isExcel(int fileType) {
        return fileType == FILE_TYPE_MS_EXCEL;
    }

    public static boolean isPPT(int fileType) {
        return fileType == FILE_TYPE_MS_POWERPOINT;
    }

}
