/*
 * Provides a process-wide logger: the static v/d/i/w/e calls funnel into println, which writes a
 * timestamped line to a per-run file through the single instance made by initialize, or falls back
 * to Android logcat when no instance exists or logging is disabled. initialize creates three log
 * directories, opens a new file in the work directory, trims old files there, logs version details
 * and installs the uncaught-exception handler. copyLogs, moveLogs and deleteLogs manage files
 * between directories, with copyTransfer doing the channel copy for the first two.
 */
package jp.co.garrebex.knavi.service.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import jp.co.garrebex.knavi.service.ConfigurationManager;

public class Log {

    private static final String TAG = Log.class.getSimpleName();
    /**
     * These priority values equal android.util.Log's constants of the same names, so println can
     * hand a priority straight to android.util.Log.println on the fallback path.
     */
    private static final int VERBOSE = 2;
    private static final int DEBUG = 3;
    private static final int INFO = 4;
    private static final int WARN = 5;
    private static final int ERROR = 6;
    /**
     * Minimum priority written to the file; printlnImpl drops lower entries. It starts at 0, so
     * every priority passes until initialize or setLevel sets it.
     */
    private static int sLevel;
    /**
     * The one writer instance; null until initialize constructs it, and println routes everything
     * to logcat while it is null.
     */
    private static Log sInstance = null;
    /**
     * When false, println skips the file and sends each entry to logcat instead.
     */
    private static boolean sEnabled = true;
    /**
     * Set after the first initialize attempt even when that attempt threw, so later calls without
     * force do nothing.
     */
    private static boolean sInitialized = false;

    /**
     * Maps priority to the single letter written in each line; a priority outside 2..6 is printed
     * as null.
     */
    private SparseArray<String> mPriorityMap = new SparseArray<>();
    private PrintWriter mWriter;
    private boolean mOutAndroid = false;
    private String mCurrentLogFileName = null;
    private File mTargetFile;

    /**
     * Must run before file logging starts; with force a new file is opened and replaces the
     * current instance. An exception from the path setup, package lookup or file creation is
     * logged and the remaining steps are skipped, including the handler install.
     */
    public static void initialize(Context context, int level, boolean force) {
        if (force || !sInitialized) {
            try {
                File work = new File(ConfigurationManager.getLogWorkPath());
                File store = new File(ConfigurationManager.getLogWaitPath());
                File upload = new File(ConfigurationManager.getLogExistsPath());
                work.mkdirs();
                store.mkdirs();
                upload.mkdirs();
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA );
                StringBuilder sb = new StringBuilder();
                sb.append("Version : OS=");
                sb.append( Build.VERSION.SDK_INT );
                sb.append( ", APP=" );
                sb.append( info.versionName );
                sb.append( " (" );
                sb.append( info.versionCode );
                sb.append("), APK=");
                sb.append( "1.2.3" );
                String versionName = sb.toString();

                // The level is set before the new instance exists, so the constructor's own debug
                // lines are filtered by it but written through the previous instance, or logcat
                // when there is none.
                sLevel = level;
                sInstance = new Log( work, 10 );
                // Runs after the new file is created, so the count includes it; with 11 files and
                // max 10, the alphabetically first one, the oldest given the timestamp names, is
                // removed.
                deleteLogs( work, 10 );
                i(TAG, versionName);
                i(TAG, String.format("init Date %tY-%<tm-%<td", new Date()));
                // 未捕捉例外ハンドラを設定
                Thread.setDefaultUncaughtExceptionHandler(new KyotoUncaughtExceptionHandler(context));
                d(TAG, versionName);
            } catch ( FileNotFoundException e ) {
                // The constructor threw, so sInstance is unchanged and this error goes to the
                // previous instance or to logcat.
                e(TAG, e.getMessage(), e);
            } catch ( PackageManager.NameNotFoundException e ) {
                e(TAG, e.getMessage(), e);
            } catch (IOException e) {
                // Other I/O failures are only printed to standard error.
                e.printStackTrace();
            }
            sInitialized = true;
        }
    }

    public static void setLevel(int level) {
        sLevel = level;
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    /*
    * 指定フォルダ配下に存在するファイルの数が指定された数を超えている場合に、
    * ファイル名順で先頭のファイルを1つ削除します。
    * deleteLogs
    * @param target 対象フォルダ
    * @param max 最大数のファイル数
    */
    public static void deleteLogs( File target, int max ) {
        d(TAG, "deleteLogs");
        // target must be an existing directory, since the result of list() is used directly. Only
        // one file goes per call: 13 files with max 10 leaves 12.
        String[] files = target.list();
        if( files.length > max ) {
            Arrays.sort(files);
            File file = new File( target, files[0] );
            d(TAG, "delete : " + file.getName());
            file.delete();
        }
    }

    /**
     * Copies each entry of src into dest with .log appended to its name, leaving any existing
     * target untouched (overWrite false); src must be a directory of regular files, and the
     * originals stay in place.
     */
    public static void copyLogs(File src, File dest) throws IOException {
        d(TAG, "copyLogs");
        dest.mkdirs();
        for (File file : src.listFiles()) {
            File d = new File(dest, file.getName() + ".log");
            if (copyTransfer(file, d, false)) {
                d(TAG, "copy : " + d.getAbsolutePath());
            }

        }
    }

    /**
     * ログファイルを移動する.
     * 出力ファイル名が指定されていた場合は、その出力ファイル名のファイルは移送しない
     * @param src 移動元ファイルまたはフォルダ
     * @param dest 移動先ファイルまたはフォルダ
     * @param outFileName 移動対象外のファイル名
     * @return 移動したファイル数（移動元・移動先が不正な場合は -2）
     * @throws IOException
     */
    public static int moveLogs( File src,  File dest, String outFileName) throws IOException {
        int success = 0;
        // A src that is not a file falls through to the directory case; one that is neither, or
        // null, yields -2.
        if ( ( src == null ) || !src.isFile() ) {
            if ( ( src == null ) || !src.isDirectory() ) {
                return -2;
            }
            // A directory source without a directory destination moves nothing and returns 0, not
            // -2.
            if ( ( dest == null ) || !dest.isDirectory() ) {
                return success;
            }
            for ( File file : src.listFiles()) {
                // Skips the file named outFileName, such as the log being written; moving a.txt,
                // b.txt and cur.txt with outFileName cur.txt returns 2.
                if ( ( outFileName == null ) || !outFileName.equals( file.getName() )) {
                    File d = new File(dest, file.getName());
                    d(TAG, "copy : " + file.getAbsolutePath() + " => " + d.getAbsolutePath());
                    // Overwrites any same-named file in dest and deletes the source only after the
                    // copy returns true, which is also when the count rises.
                    if (copyTransfer(file, d, true)) {
                        file.delete();
                        success++;
                    }
                }
            }
        } else {
            if ( ( outFileName  != null ) &&  outFileName .equals( src.getName() )) {
                return success;
            } else if ( ( dest != null ) && dest.isFile()) {
                d(TAG, "copy : " + src.getAbsolutePath() + " => " + dest.getAbsolutePath());
                if (copyTransfer(src, dest, true)) {
                    src.delete();
                    success++;
                }
            } else if ( ( dest != null ) && dest.isDirectory()) {
                File d = new File(dest, src.getName());
                d(TAG, "copy : " + src.getAbsolutePath() + " => " + d.getAbsolutePath());
                if (copyTransfer(src, d, true)) {
                    src.delete();
                    success++;
                }
            } else {
                return -2;
            }
        }
        return success;
    }

    /**
     * Returns false and leaves dest alone when dest exists and overWrite is false; otherwise
     * streams src from position 0 into dest, which FileOutputStream truncates first, and closes
     * both channels even if the transfer throws.
     */
    private static boolean copyTransfer( File src, File dest, boolean overWrite ) throws IOException {
        if ( !dest.exists() || overWrite ) {
            FileChannel inChannel = new FileInputStream(src).getChannel();
            FileChannel outChannel = new FileOutputStream(dest).getChannel();
            try {
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                inChannel.close();
                outChannel.close();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each level has a message form and a message-plus-throwable form; the latter appends
     * Android's stack-trace text on a new line before passing on to println.
     */
    public static int v(String tag, String msg) {
        return Log.println(VERBOSE, tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return Log.println(VERBOSE, tag, msg + '\n'
                + android.util.Log.getStackTraceString(tr));
    }

    public static int d(String tag, String msg) {
        return Log.println(DEBUG, tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return Log.println(DEBUG, tag, msg + '\n'
                + android.util.Log.getStackTraceString(tr));
    }

    public static int i(String tag, String msg) {
        return Log.println(INFO, tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return Log.println(INFO, tag, msg + '\n'
                + android.util.Log.getStackTraceString(tr));
    }

    public static int w(String tag, String msg) {
        return Log.println(WARN, tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return Log.println(WARN, tag, msg + '\n'
                + android.util.Log.getStackTraceString(tr));
    }

    /**
     * Logs only the stack trace, with no message line.
     */
    public static int w(String tag, Throwable tr) {
        return Log.println(WARN, tag, android.util.Log.getStackTraceString(tr));
    }

    public static int e(String tag, String msg) {
        return Log.println(ERROR, tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return Log.println(ERROR, tag, msg + '\n'
                + android.util.Log.getStackTraceString(tr));
    }

    /**
     * Requires a successful initialize, since sInstance is dereferenced without a null check.
     */
    public static File getCurrentLogFile() {
        return sInstance.mTargetFile;
    }

    /**
     * Returns the character count of the written line, or logcat's return value on the fallback
     * path.
     */
    public static int println( int priority, String tag, String msg ) {
        return (sInstance != null  && sEnabled)
                ? sInstance.printlnImpl(priority,tag,msg) : android.util.Log.println(priority, tag, msg);
    }

    /**
     * Names the file by the current time as yyyyMMdd_HHmmss.txt and opens it in append mode, so a
     * second construction in the same second continues that file. A null dir leaves mWriter null,
     * after which printlnImpl writes nothing.
     */
    private Log( File dir, int retain ) throws FileNotFoundException {
        mPriorityMap.put( VERBOSE, "V" );
        mPriorityMap.put( DEBUG, "D" );
        mPriorityMap.put( INFO, "I" );
        mPriorityMap.put( WARN, "W" );
        mPriorityMap.put( ERROR, "E" );
        if ( dir != null ) {
            mCurrentLogFileName = String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS.txt", new Date());
            this.mTargetFile = new File(dir, mCurrentLogFileName);
            this.mTargetFile.getParentFile().mkdirs();
            this.mWriter = new PrintWriter(new FileOutputStream(mTargetFile, true));
        }
        mOutAndroid = false;

        if (dir != null) {
            d(TAG, "exists log files : ");
            // These debug lines go through the previous instance or logcat, because sInstance is
            // assigned only after this constructor returns.
            for ( File f : dir.listFiles()) {
                d(TAG, String.format("  %s : %d byte", f.getName(), f.length()));
            }
        }
    }

    /**
     * Returns 0 when the entry is filtered out or there is no writer.
     */
    public int printlnImpl(int priority, String tag, String message ) {
        int length = 0;
        long id = Thread.currentThread().getId();

        if ( ( mWriter != null ) && (priority >= sLevel) ) {
            Date date = new Date();
            // Produces lines like "09:30:05.123 12 D/Log message": time with milliseconds, thread
            // id, priority letter, tag and message, with a null tag or message printed as empty.
            String out = String.format(Locale.JAPAN, "%tT.%<tL %d %s/%s %s",
                    date, id, mPriorityMap.get(priority),
                    (tag != null ? tag : ""), (message != null ? message : ""));
            mWriter.println(out);
            // Flushing each line keeps the file complete up to the last entry when the process
            // exits, as the uncaught-exception handler makes it do.
            mWriter.flush();
            length = out.length();
        }
        // When set, also echoes to logcat and returns logcat's result instead of the line length.
        if (mOutAndroid) {
            length = android.util.Log.println(priority, tag, message);
        }

        return length;
    }
}
