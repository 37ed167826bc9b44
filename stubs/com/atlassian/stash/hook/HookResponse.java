// Stand-in for the host API's HookResponse: the output channels of a hook back to the pushing client.
package com.atlassian.stash.hook;

import java.io.PrintWriter;

public interface HookResponse {
    PrintWriter out();

    PrintWriter err();
}
