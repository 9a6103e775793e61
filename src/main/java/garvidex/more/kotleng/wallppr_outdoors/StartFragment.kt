/*
 * Shows the fragment_start layout as a plain view and holds no state or logic of its own.
 */
package garvidex.more.kotleng.wallppr_outdoors

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Стартовый экран: название приложения, пока не пришли картинки
 */
class StartFragment : Fragment() {
    /**
     * false here because the fragment manager attaches the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_start, container, false)
}
