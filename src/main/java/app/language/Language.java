/*
 * Holds a changeable language name, "Java" by default, in a shared INSTANCE returned by
 * getInstance; the public constructor still allows separate instances.
 */
package app.language;

public class Language {
    public static final Language INSTANCE = new Language();
    public String name;
    public Language() {
        name = "Java";
    }

    public static Language getInstance() {
        return  INSTANCE;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
