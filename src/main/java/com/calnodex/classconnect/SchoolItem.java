package com.calnodex.classconnect;

/*---------------------------------------------------------------------
* NAME
* SchoolItem.java
*
* DESCRIPTION
* Each school is a row in the schools list view.
*/
public class SchoolItem {
    private String name = "";
    /**
     * This is the key the school adapter passes to the controller's loadBitmap and saveBitmap.
     * imageUrl names the downloaded file under Pictures, and an empty imageUrl means no icon.
     */
    private String imagePath = "";
    /**
     * the school image
     */
    private String imageUrl = "";

    /**
     * @return the imagePath
     */
    public String getImagePath() {
        return imagePath;
    }

    /**
     * @param imagePath the imagePath to set
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * @return the imageUrl
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * @param imageUrl the imageUrl to set
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }
}
