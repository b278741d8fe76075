/*
 * Keeps log messages in memory, passes each one to an optional listener and appends it as a
 * timestamped line to a file in the app's external directory. The file name is fixed when the
 * class loads, so one process writes a single file per run. getInstance returns the instance
 * stored by the private constructor and creates it on first use.
 */
package ru.lornelix.client.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.lornelix.client.GlobalApplication;

public class LogService {

    private static LogService self;

    private static final SimpleDateFormat logDf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS", Locale.getDefault());
    private static final SimpleDateFormat fileDf = new SimpleDateFormat("ddMMyyyy-HHmmss", Locale.getDefault());
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Computed once at class initialisation, in ddMMyyyy-HHmmss form.
     */
    static String dateStr = fileDf.format(new Date());
    private final static String logName = "ti24_" + dateStr + ".log";

    private LogService() {
        self = this;
    }

    public static LogService getInstance() {
        if (self == null) {
            return new LogService();
        }
        return self;
    }

    /**
     * Holds every message logged since the instance was created, and nothing removes entries.
     */
    private final List<LogModel> models = new ArrayList<>();

    LogListener logListener;

    public void setLogListener(final LogListener logListener) {
        this.logListener = logListener;
    }

    public void log(String mess) {
        LogModel model = new LogModel(mess, new Date());
        models.add(model);
        if (logListener != null) {
            logListener.add(model);
        }
        // The listener is told before the file write, so it receives the entry even when the write
        // fails.
        String logValue = logDf.format(model.getDate()) + " : " + model.getMessage() + LINE_SEPARATOR;
        writeLogToFile(logValue);
    }

    /**
     * Returns a copy, so callers cannot change the stored list.
     */
    public List<LogModel> getModels() {
        return new ArrayList<>(models);
    }

    private void writeLogToFile(String sBody) {
        File logPath = GlobalApplication.getExternalAppDirectory();
        final File logFile = new File(logPath, logName);
        // The file is opened in append mode for each line. An IOException is only printed, so a
        // failed write does not propagate to the caller of log.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.append(sBody);
            writer.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
