package com.dorbevex.android.internal.object;

import java.util.Date;

/**
 * A campaign as downloaded from the server and stored in the database. The content is the raw
 * JSON text that CampaignUtils parses into a typed Campaign.
 */
public class FACampaign {

    /**
     * Stored type codes, as CampaignUtils reads them. 0 is none of them.
     */
    public static final int TYPE_CLASSIC = 1;
    public static final int TYPE_EVALUATION = 2;
    public static final int TYPE_RICH = 3;

    private long databaseId;
    private String identifier;
    private String name;
    private Date startDate;
    private Date endDate;
    private int type;
    private String content;
    private boolean alreadyViewed;

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The server's type name: "classic", "evaluation" or "rich", compared exactly. Any other value
     * gives 0, which CampaignUtils logs as a wrong type.
     */
    public void setType(String type) {
        if ("classic".equals(type)) {
            this.type = TYPE_CLASSIC;
        } else if ("evaluation".equals(type)) {
            this.type = TYPE_EVALUATION;
        } else if ("rich".equals(type)) {
            this.type = TYPE_RICH;
        } else {
            this.type = 0;
        }
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isAlreadyViewed() {
        return alreadyViewed;
    }

    public void setAlreadyViewed(boolean alreadyViewed) {
        this.alreadyViewed = alreadyViewed;
    }

    @Override
    public String toString() {
        return "FACampaign{" +
                "databaseId=" + databaseId +
                ", identifier='" + identifier + '\'' +
                ", name='" + name + '\'' +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", type=" + type +
                ", content='" + content + '\'' +
                ", alreadyViewed=" + alreadyViewed +
                '}';
    }
}
