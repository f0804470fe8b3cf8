package unnamed;

/**
 * Stand-in for the 3-D renderer's roadside models (trees). The stand-in renderer draws none, so
 * no model file is read.
 */
public class CharacterData {

    public CharacterData(String path, Object data, int size) {
    }
}
