/*
 * Holds one form's id, name, last-edited text and quiz flag, plus an optional preview bitmap. The
 * bitmap is set later, either from raw image bytes, which are decoded and halved in size, or from
 * an existing Bitmap.
 */
package selrotor.developer.g_forms.Models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class FormData {
    private String formName, formId, lastEdited;
    private boolean isQuiz;
    /**
     * Package-private and left null by the four-argument constructor until one of the setBmp
     * overloads runs.
     */
    Bitmap bmp;

    //constructor for formData
    public FormData(String formId, String formName, String lastEdited, boolean isQuiz) {
        this.formName = formName;
        this.formId = formId;
        this.lastEdited = lastEdited;
        this.isQuiz = isQuiz;
    }

    //constructor for copying data
    public FormData(FormData f) {
        this.formName = f.getFormName();
        this.formId = f.getFormId();
        this.lastEdited = f.getLastEdited();
        this.isQuiz = f.isQuiz();
        // Only the Bitmap reference is taken, so the copy and the source share one bitmap object.
        this.bmp = f.getBmp();

    }

    public String getFormName() {
        return formName;
    }

    public String getFormId() {
        return formId;
    }

    public String getLastEdited() {
        return lastEdited;
    }

    public boolean isQuiz() {
        return isQuiz;
    }

    public Bitmap getBmp() {
        return bmp;
    }

    public void setBmp(byte[] data) {
        // Decodes the whole byte array as an encoded image, then replaces it with a filtered copy
        // at half width and half height, using integer division. For example, 800x601 becomes
        // 400x300.
        bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        bmp = Bitmap.createScaledBitmap(bmp, width/2 , height/2, true);
    }

    public void setBmp(Bitmap bmp) {this.bmp = bmp;}
}
