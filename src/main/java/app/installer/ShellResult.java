/*
 * Holds a shell command's exit status and output. isSuccess needs both status 0 and trimmed output
 * "Success": status 0 with "Success\n" passes, while status 0 with any other text or status 1 with
 * "Success" fails. equals and hashCode compare status and body.
 */
package app.installer;

import java.util.Objects;

import kotlin.text.StringsKt;

/** Exit status and output of a shell command. */
public final class ShellResult {
    public final int status; public final String body;
    public ShellResult(int status, String body) { this.status = status; this.body = body;
    }
    /** True only for status 0 with the trimmed output exactly "Success". */
    public final boolean isSuccess() { return status == 0 && Objects.equals(StringsKt.trim(body).toString(), "Success"); }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ShellResult)) {
            return false;
        }
        ShellResult other = (ShellResult) o;
        if (status != other.status) {
            return false;
        }
        return Objects.equals(body, other.body);
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(status) * 31;
        // body must be non-null here.
        return body.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Result(status=" + status + ", body=" + body + ")";
    }
}
