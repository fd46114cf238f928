package data;

/** Un centro de la cadena (installations/bychain): nombre, id de instalacion y region. */
public class ChainCentre {
    public String name;
    public int id;
    public String region;

    public String getName() { return name; }
    public int getId() { return id; }
    public String getRegions() { return region; }
}
