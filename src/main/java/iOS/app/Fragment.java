/*
 * Sends startActivity through the host activity, so the host's override handles the launch.
 */
package iOS.app;

import android.content.Intent;

public class Fragment extends android.support.v4.app.Fragment {

	@Override
	public void startActivity(Intent intent)
	{
		getActivity().startActivity(intent);
	}

}
