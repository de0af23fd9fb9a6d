/* Stands in for the valvadex agent's API: the HTTP response a server transaction ends with. */
package valvadex.agent.api.trace;

import java.io.PrintWriter;

public interface Response {
    String getHeader(String key);

    int getStatus();

    boolean setNewClientCookie(long wclientid);

    boolean sendRedirect(String url);

    boolean sendMessage(String message);

    boolean sendHtml(String html);

    PrintWriter getWriter();
}
