package selrotor.developer.g_forms.Models;

/**
 * A draft kept in the DRAFTS preferences: its key, and the title and description of its form.
 */
public class FormDraft {
    private String id, title, description;

    public FormDraft(String id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
