/*
 * Maps between names and positions in the combined workgroup and hold-queue list.
 */
package au.com.velnelor.networks.ticket.ifms.model;

import java.util.List;

public class IfmsWorkgroupAndHoldQueueHelper {

	/**
	 * Case-insensitive first match, else -1: ["WG1","HQ2"] with "hq2" gives 1.
	 */
	public static int getIndexOfStringInList(List<String> wgAndHq, String wgHq){
		int i = 0;
		for (String s : wgAndHq ){
			if (wgHq.equalsIgnoreCase(s)){
				break;
			}
			++i;
		}
		if (i >= wgAndHq.size()){
			i = -1;
		}
		return i;
	}
	
	public static String index2workGroup(List<String> wgAndHq, int pos){
		return wgAndHq.get(0);
	}

	public static String index2holdQueue( List<String> wgAndHq, int pos){
		return (pos == 0) ? "" : wgAndHq.get(pos);
	}
	
}
