/* SKELETON: to be finished under its issue. */
package com.alnedex.falconvpn.ui.serverlist;

import androidx.fragment.app.Fragment;

public class ServerList extends Fragment {
}
