package selrotor.developer.g_forms.Models;

/**
 * A template card: its shown name, the fixed English label FormDesign knows it by, and its picture.
 */
public class TemplateForm {
    private String name, id;
    private int drawable;

    public TemplateForm(String name, String id, int drawable) {
        this.name = name;
        this.id = id;
        this.drawable = drawable;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public int getDrawable() {
        return drawable;
    }
}
