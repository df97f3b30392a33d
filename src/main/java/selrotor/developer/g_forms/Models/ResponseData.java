/*
 * Holds one submitted response: the responder's email, a time string and the list of answer
 * strings. Email and time can be changed later, but the answer list is only read.
 */
package selrotor.developer.g_forms.Models;

import java.util.List;

public class ResponseData {

    String email, time;
    List<String> answers;

    public ResponseData(String email, String time, List<String> answers) {
        this.email = email;
        this.time = time;
        // The list reference is stored as given, and getAnswers returns that same list.
        this.answers = answers;
    }

    public String getEmail() {
        return email;
    }

    public String getTime() {
        return time;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public List<String> getAnswers() { return answers; }

}
