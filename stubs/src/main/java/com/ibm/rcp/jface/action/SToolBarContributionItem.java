// Stand-in for the desktop client platform: cool bar item holding a skinnable tool bar.
package com.ibm.rcp.jface.action;

import org.eclipse.jface.action.ToolBarContributionItem;

public class SToolBarContributionItem extends ToolBarContributionItem {
}
