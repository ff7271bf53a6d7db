// Stand-in for a shrunk helper that the services call before making a channel; nothing that a
// caller uses comes of it, so it is empty.
package com.capacitorjs.plugins.pushnotifications;

public class m_2 {

    public static void c() {
    }
}
