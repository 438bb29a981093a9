package jp.branotix.nobapp.atuner;

/**
 * the main activity to start this application.
 */
public class MainActivity
	extends TunerMainActivity
{
}
