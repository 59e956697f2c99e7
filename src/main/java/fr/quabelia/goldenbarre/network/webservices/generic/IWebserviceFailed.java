package fr.quabelia.goldenbarre.network.webservices.generic;

public interface IWebserviceFailed {


	/**
	 * retry to get the webservice
	 */
    public void retryFailedWebservice();

}
