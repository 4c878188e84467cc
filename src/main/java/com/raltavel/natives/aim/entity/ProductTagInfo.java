/*
 * Mutable holder for one product section: two strings and two optional string arrays, each set and
 * read without checks.
 */
package com.raltavel.natives.aim.entity;

/**
 * One detail section of a product: its title (prodInfo), its text (prodDetail) and, for the
 * contract and file sections, the attachments as "fileUrl,thumbnailUrl" strings.
 */
public class ProductTagInfo {

    private String title;
    private String subtitle;
    /**
     * Both arrays are kept by reference and stay null until a setter runs, so readers need a null
     * check before looping over them.
     */
    private String[] tags;
    private String[] images;

    /**
     * Every field starts null.
     */
    public ProductTagInfo(){
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /** Contract attachments; non-null only on the contract section. */
    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    /** File attachments; non-null only on the file section. */
    public String[] getImages() {
        return images;
    }

    public void setImages(String[] images) {
        this.images = images;
    }
}
