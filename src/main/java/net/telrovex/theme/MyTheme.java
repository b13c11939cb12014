package net.telrovex.theme;

/**
 * One entry of the theme list in settings: the theme (style) name and its primary colour
 * ("#RRGGBB"), both taken from ThemeUtils.id and ThemeUtils.color.
 */
public final class MyTheme {

    private String id;
    private String primaryColor;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }
}
