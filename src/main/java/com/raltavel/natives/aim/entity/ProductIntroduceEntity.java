/*
 * Holds ten values for the introduction page: eight strings and two string arrays, each with a
 * plain setter and getter. Nothing is validated or derived, so a getter returns exactly what its
 * setter last stored, or null.
 */
package com.raltavel.natives.aim.entity;

/**
 * What the product introduction page shows, gathered from the product's detail sections.
 * Strings may be null until set.
 */
public class ProductIntroduceEntity {

    private String title;
    private String detailUrl;
    private String subtitle;
    private String description;
    private String coverImage;
    private String notice;
    private String videoUrl;
    private String shareUrl;
    /**
     * Both arrays are stored and returned by reference, so changing an element through getTags or
     * getImages changes what every holder of this object sees.
     */
    private String[] tags;
    /**
     * Following the javadoc's format, an element like "a.pdf,a.png" holds the file first and its
     * thumbnail second; nothing here checks that form.
     */
    private String[] images;

    /**
     * Leaves all ten fields null; they are filled through the setters.
     */
    public ProductIntroduceEntity(){
    }

    /** Title of the first section. */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Text of the first section. */
    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    /** Title of the second section. */
    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /** Text of the second section. */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Title of the third section. */
    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    /** Text of the third section. */
    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    /** Title of the contract section. */
    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /** Title of the file section. */
    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    /** Contract attachments, "fileUrl,thumbnailUrl" each. */
    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    /** File attachments, "fileUrl,thumbnailUrl" each. */
    public String[] getImages() {
        return images;
    }

    public void setImages(String[] images) {
        this.images = images;
    }
}
