/*
 * Defines the pages and answer values of a five-page setup wizard built on AbstractWizardModel.
 * onNewRootPageList assembles the pages in a fixed order. The public constants supply each page's
 * key and the values its choices carry.
 */
package pl.dranonia.xenoamp.model;

import android.content.Context;

import nurik.wizard.model.AbstractWizardModel;
import nurik.wizard.model.Choice;
import nurik.wizard.model.ModelCallbacks;
import nurik.wizard.model.MultipleFixedChoicePage;
import nurik.wizard.model.Page;
import nurik.wizard.model.PageList;
import nurik.wizard.model.SingleFixedChoicePage;

import pl.dranonia.xenoamp.R;

/**
 * Setup wizard model: volume steps, clipping, calibration, sources and jack behaviour.
 */

public class XenoWizardModel extends AbstractWizardModel {

	/**
	 * Constants come in groups: each *_KEY is passed to one page constructor as its key, and the
	 * constants after it in the same group are the values of that page's choices.
	 */
	static public String VOL_PAGE_KEY = "volSteps";
	static public String VOL_PAGE_16 = "16";
	static public String VOL_PAGE_64 = "64";
	static public String CALIB_PAGE_KEY = "calib";
	static public String CALIB_PAGE_HP = "hp";
	static public String CALIB_PAGE_ROOM = "room";
	static public String CALIB_PAGE_SWITCH = "switch";
	static public String CLIP_PAGE_KEY = "noClip";
	static public String CLIP_PAGE_PREVENT = "enable";
	static public String CLIP_PAGE_DONTCARE = "disable";
	static public String JACK_PAGE_KEY = "jack";
	static public String JACK_PAGE_IN = "in";
	static public String JACK_PAGE_OUT = "out";
	static public String SOURCES_PAGE_KEY = "sources";
	static public String SOURCES_PAGE_SMB = "samba";
	static public String SOURCES_PAGE_UPNP = "upnp";
	static public String SOURCES_PAGE_8TRACKS = "tracks";
	static public String SOURCES_PAGE_SUBSONIC = "subsonic";
	static public String SOURCES_PAGE_GMUSIC = "gmusic";
	static public String SOURCES_PAGE_SPOTIFY = "spotify";
	static public String SOURCES_PAGE_SOUNDCLOUD = "soundcloud";

	/**
	 * The registered listener has two empty callbacks, so changes to page data or to the page tree
	 * trigger nothing in this class.
	 */
	public XenoWizardModel(Context context) {
		super(context);
		registerListener(new ModelCallbacks() {
			@Override
			public void onPageDataChanged(Page page) {

			}

			@Override
			public void onPageTreeChanged() {

			}
		});
	}

	@Override
	protected PageList onNewRootPageList() {
		// Pages appear in this order: volume steps and clipping are single-choice pages marked
		// required, while calibration, sources and jack are multiple-choice pages with no
		// setRequired call. Each Choice pairs a string resource label with one of the constants
		// above.
		return new PageList(	new SingleFixedChoicePage(this, R.string.wizardVolTitle, R.string.wizardVolDesc, VOL_PAGE_KEY)
										.setChoices(	new Choice(R.string.wizardVolSys, VOL_PAGE_16),
																new Choice(R.string.wizardVolXeno, VOL_PAGE_64)).setRequired(true),
										new SingleFixedChoicePage(this, R.string.wizardClipTitle, R.string.wizardClipDesc, CLIP_PAGE_KEY)
										.setChoices(	new Choice(R.string.wizardClipForbid, CLIP_PAGE_PREVENT),
																new Choice(R.string.wizardClipDontcare, CLIP_PAGE_DONTCARE)).setRequired(true),
										new MultipleFixedChoicePage(this, R.string.wizardCalibTitle, R.string.wizardCalibDesc, CALIB_PAGE_KEY)
										.setChoices(	new Choice(R.string.wizardCalibHeadphone, CALIB_PAGE_HP),
																new Choice(R.string.wizardCalibRoom, CALIB_PAGE_ROOM),
																new Choice(R.string.wizardCalibJack, CALIB_PAGE_SWITCH)),
										new MultipleFixedChoicePage(this, R.string.wizardSourceTitle, R.string.wizardSourceDesc, SOURCES_PAGE_KEY)
										.setChoices(	new Choice(R.string.wizardSourceSMB, SOURCES_PAGE_SMB),
																new Choice(R.string.wizardSourceDLNA, SOURCES_PAGE_UPNP),
																new Choice(R.string.wizardSourceSubsonic, SOURCES_PAGE_SUBSONIC),
																new Choice(R.string.wizardSource8Tracks, SOURCES_PAGE_8TRACKS),
																new Choice(R.string.wizardSourceGMusic, SOURCES_PAGE_GMUSIC),
																new Choice(R.string.spotRoot, SOURCES_PAGE_SPOTIFY),
																new Choice(R.string.soundCloud, SOURCES_PAGE_SOUNDCLOUD)
										),
										new MultipleFixedChoicePage(this, R.string.wizardJackTitle, R.string.wizardJackDesc, JACK_PAGE_KEY)
										.setChoices(	new Choice(R.string.wizardJackRemove, JACK_PAGE_IN),
																new Choice(R.string.wizardJackAttach, JACK_PAGE_OUT))
		);
	}
}
