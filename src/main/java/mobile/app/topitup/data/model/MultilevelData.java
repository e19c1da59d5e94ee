package mobile.app.topitup.data.model;

/**
 * The number of persons on one level of the user's network; id is the level, from 1.
 */
public class MultilevelData {
    public int id;
    public int persons;

    public int getPersons() {
        return persons;
    }
}
