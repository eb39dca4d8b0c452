package jp.norvemex.scpf;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Push log entity (kept in logs.db until it is sent to the server)
 * 
 */
@DatabaseTable(tableName = "push_logs")
public class PushLog {

    /**
     * Integer rather than int, so it stays null on new objects and ORMLite assigns it on insert.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "type")
    private String type;

    @DatabaseField(columnName = "job_id")
    private String jobId;

    @DatabaseField(columnName = "content")
    private String content;

    // needed by ORMLite
    PushLog() {
    }

    /**
     * No id is set here; it stays null until the row is created.
     */
    public PushLog(String type, String jobId, String content) {
        this.type = type;
        this.jobId = jobId;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public String getJobId() {
        return jobId;
    }

    public String getContent() {
        return content;
    }
}
