// Stand-in for the Mechat chat SDK (com.mechat.mechatlibrary): the options for opening a
// conversation. The app sets none, so here it is an empty holder.
package com.mechat.mechatlibrary;

public class MCOnlineConfig {
}
