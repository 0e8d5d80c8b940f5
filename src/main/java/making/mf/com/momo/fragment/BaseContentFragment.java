package making.mf.com.momo.fragment;

import making.mf.com.momo.base.BaseFragment;

/**
 * Base of the home tab pages (HomeTabFragment, FirstPageFragment). They use only what BaseFragment
 * and ImageFragment already give: accountManager, loadImage and the support fragment managers.
 */
public class BaseContentFragment extends BaseFragment {
}
