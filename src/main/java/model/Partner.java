package model;

/** Una opcion del menu del centro (GetRecuperarMenu). */
public class Partner {
    public String name;
    public String imageName;
    public int imageResId;
    public String directUrl;
    public int type;
    public boolean active;
    public String tagId;
}
