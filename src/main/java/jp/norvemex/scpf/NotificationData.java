package jp.norvemex.scpf;

/**
 * Data of one received push (built from the GCM bundle)
 *
 */
public class NotificationData {
    private String message;
    private String alert;
    private String jobId;
    private String timeStamp;
    private String extra;
    private String title;
    private String imageUrl;
    private String buttonName;

    /**
     * Every value is kept as the string given; none is parsed or checked, so any may be null.
     */
    public NotificationData(String message, String alert, String jobId, String timeStamp,
            String extra, String title, String imageUrl, String buttonName) {
        this.message = message;
        this.alert = alert;
        this.jobId = jobId;
        this.timeStamp = timeStamp;
        this.extra = extra;
        this.title = title;
        this.imageUrl = imageUrl;
        this.buttonName = buttonName;
    }

    public String getMessage() {
        return message;
    }

    public String getAlert() {
        return alert;
    }

    public String getJobId() {
        return jobId;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getExtra() {
        return extra;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getButtonName() {
        return buttonName;
    }

    @Override
    public String toString() {
        // Every field, message and extra included, is printed, so logging this object logs the
        // whole push content.
        return "NotificationData [message=" + message + ", alert=" + alert + ", jobId=" + jobId
                + ", timeStamp=" + timeStamp + ", extra=" + extra + ", title=" + title
                + ", imageUrl=" + imageUrl + ", buttonName=" + buttonName + "]";
    }
}
