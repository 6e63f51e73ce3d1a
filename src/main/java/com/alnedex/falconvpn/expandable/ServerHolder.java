/*
 * Binds one server row: host name, address, city, speed as an Mbps string and a quality icon, with
 * the connect button hidden. The adapter calls setServerName and then onBind for each child, and
 * the library reads getCheckable to show and toggle the row's checked state.
 */
package com.alnedex.falconvpn.expandable;

import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnedex.falconvpn.R;
import com.alnedex.falconvpn.helpers.ConnectionQuality;
import com.alnedex.falconvpn.vpnmodel.Server;
import com.thoughtbot.expandablecheckrecyclerview.viewholders.CheckableChildViewHolder;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ServerHolder extends CheckableChildViewHolder {
    private ImageButton imgbtn;
    private CheckedTextView serverName;
    private TextView serverIp;
    private TextView serverSpeed;
    private TextView serverCity;
    private ImageView quality;

    ServerHolder(View itemView) {
        super(itemView);
        serverName = itemView.findViewById(R.id.checked_server_name);
        serverIp = itemView.findViewById(R.id.ip_add);
        serverSpeed = itemView.findViewById(R.id.speed);
        serverCity = itemView.findViewById(R.id.server_city);
        quality = itemView.findViewById(R.id.quality);
        imgbtn = itemView.findViewById(R.id.image_connect);
    }

    void onBind(Server server) {
        // The speed string must parse as a long, or this throws NumberFormatException. It is
        // divided by 2^20 and rounded up to three decimals, so 1500000 becomes 1.430511…, shown as
        // 1.431.
        double speed = Long.parseLong(server.getSpeed());
        speed = speed / 1048576;
        // RoundingMode.UP rounds away from zero, so any nonzero digit past the third decimal
        // raises the last kept digit.
        BigDecimal bd = new BigDecimal(speed).setScale(3, RoundingMode.UP);
        double value = bd.doubleValue();
        // Joining a double to a string drops trailing zeros, so 2.5 shows as 2.5 rather than
        // 2.500.
        String mSpeed = value + " " + itemView.getContext().getString(R.string.mbps);
        // The icon is a drawable whose name ConnectionQuality derives from the server's quality
        // value; a name with no matching drawable gives 0.
        int res = itemView.getResources().getIdentifier(ConnectionQuality.
                        getConnectIcon(server.getQuality()), "drawable",
                itemView.getContext().getPackageName());
        serverName.setText(server.getHostName());
        serverSpeed.setText(mSpeed);
        serverIp.setText(server.getIp());
        quality.setImageResource(res);
        imgbtn.setVisibility(View.GONE);
        serverCity.setText(server.getCity());
    }

    void setServerName(String name) {
        serverName.setText(name);
    }

    @Override
    public Checkable getCheckable() {
        // The server name view doubles as the check mark, so its checked state is the row's
        // selection.
        return serverName;
    }
}
