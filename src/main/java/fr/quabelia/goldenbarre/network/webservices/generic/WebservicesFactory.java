package fr.quabelia.goldenbarre.network.webservices.generic;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import fr.quabelia.goldenbarre.Utils.Constants;
import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.config.Config;
import fr.quabelia.goldenbarre.models.EndGame;
import fr.quabelia.goldenbarre.models.Participation;
import fr.quabelia.goldenbarre.models.Share;
import fr.quabelia.goldenbarre.models.Sponsorship;
import fr.quabelia.goldenbarre.models.StartGame;
import fr.quabelia.goldenbarre.models.User;
import fr.quabelia.goldenbarre.network.webservices.retrofit.IWebserviceEndGame;
import fr.quabelia.goldenbarre.network.webservices.retrofit.IWebserviceFacebookUser;
import fr.quabelia.goldenbarre.network.webservices.retrofit.IWebserviceLostPassword;
import fr.quabelia.goldenbarre.network.webservices.retrofit.IWebserviceParticipation;
import fr.quabelia.goldenbarre.network.webservices.retrofit.IWebservicePeriod;
import fr.quabelia.goldenbarre.network.webservices.retrofit.IWebservicePlayer;
import fr.quabelia.goldenbarre.network.webservices.retrofit.IWebserviceSponsorship;
import fr.quabelia.goldenbarre.network.webservices.retrofit.IWebserviceStartGame;
import fr.quabelia.goldenbarre.network.webservices.retrofit.IWebserviceUser;
import fr.quabelia.goldenbarre.network.webservices.retrofit.WebserviceEndGameProcess;
import fr.quabelia.goldenbarre.network.webservices.retrofit.WebserviceLostPasswordProcess;
import fr.quabelia.goldenbarre.network.webservices.retrofit.WebserviceParticipationProcess;
import fr.quabelia.goldenbarre.network.webservices.retrofit.WebservicePeriodProcess;
import fr.quabelia.goldenbarre.network.webservices.retrofit.WebservicePlayerPeriodProcess;
import fr.quabelia.goldenbarre.network.webservices.retrofit.WebservicePlayerProcess;
import fr.quabelia.goldenbarre.network.webservices.retrofit.WebserviceShareProcess;
import fr.quabelia.goldenbarre.network.webservices.retrofit.WebserviceSponsorshipProcess;
import fr.quabelia.goldenbarre.network.webservices.retrofit.WebserviceStartGameProcess;
import fr.quabelia.goldenbarre.network.webservices.retrofit.WebserviceUserProcess;

import java.util.HashMap;

import retrofit.RestAdapter;

/**
 * Class that save the all webservice call
 */
public class WebservicesFactory {

    /**
     * Shared by every request method and replaced on each call.
     */
    protected static Context currentContext;

    /**
     * Getter for the variable currentContext
     * @return Le context
     */
    public static Context getCurrentContext() {
        // Returns null until one of the factory methods has run. Afterwards it holds the last
        // context passed in, not necessarily the caller's.
        return currentContext;
    }

    /**
     * Method to get the user with his credentials
     * @param ctx Context
     * @param email Email
     * @param password Password
     * @param ws The instance that call the method
     * @param frag Fragment
     */
    public static void getUser(Context ctx, String email, String password,
                               WebserviceUserProcess.IWebserviceListenerUser ws, FragmentActivity frag) {
        // Every public call overwrites this shared static with its own context. getCurrentContext
        // therefore returns the context of whichever call ran last, across all requests.
        currentContext = ctx;
        // A new RestAdapter is built on every call; no adapter or service instance is shared
        // between requests.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Config.URL_WS).build();
        IWebserviceUser serviceUser = restAdapter.create(IWebserviceUser.class);

        // Create parameters
        HashMap<String, String> params = new HashMap<>();
        params.put(Constants.WS_KEY_EMAIL, email);
        params.put(Constants.WS_KEY_PASSWORD, password);

        // The same email and password go both to the process object and, positionally, into the
        // request itself.
        WebserviceUserProcess wsUserProc = new WebserviceUserProcess(ws, Constants.HTTP_VERB.GET, frag);
        wsUserProc.setParameters(params);

        // Get parameter
        String pushToken = "";
        String locale = "fr";
        // The device country, not its language, picks the locale. A country of "FR" gives "fr";
        // any other country (for example fr_CA, country "CA") gives "en", even on a
        // French-language device.
        if(!currentContext.getResources().getConfiguration().locale.getCountry().toLowerCase().equalsIgnoreCase("fr")){
            locale = "en";
        }

        int platform = 1;

        // The push token is always sent empty and the platform always 1 here, whatever the device.
        // The argument order must match the IWebserviceUser.getUser declaration.
        serviceUser.getUser(email,password,pushToken,platform,locale,wsUserProc);
    }

    /**
     * Method for create new user
     * @param ctx Context
     * @param user Th user created
     * @param ws The instance that call the method
     * @param frag Fragment
     */
    public static void createUser(Context ctx, User user,
                                  WebserviceUserProcess.IWebserviceListenerUser ws, FragmentActivity frag) {

        currentContext = ctx;
        // POST marks this as a creation request for the process object, as against GET for login
        // and PATCH for update.
        WebserviceUserProcess wsUserProc = new WebserviceUserProcess(ws, Constants.HTTP_VERB.POST, frag);
        wsUserProc.setObjectParameters(user);

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Config.URL_WS).build();

        IWebserviceUser serviceUser = restAdapter.create(IWebserviceUser.class);
        // The arguments are positional, so their order must match the IWebserviceUser.createUser
        // declaration exactly. Reordering getters sends values under the wrong fields.
        serviceUser.createUser(user.getEmail(),user.getPassword(),user.getFirstname(),user.getLastname(),
                user.getNickname(),user.getPhone(),user.getFbid(),user.getLocale(),user.getPushtoken(),
                user.getPlatform(),user.getOptin(),wsUserProc);
    }

    /**
     * Method to connect a Facebook user
     * @param ctx Context
     * @param user The Facebook user
     * @param ws The instance that call the method
     * @param frag Fragment
     */
    public static void connectFacebookUser(Context ctx, User user,
                                  WebserviceUserProcess.IWebserviceListenerUser ws, FragmentActivity frag) {

        currentContext = ctx;
        WebserviceUserProcess wsUserProc = new WebserviceUserProcess(ws, Constants.HTTP_VERB.POST, frag);
        wsUserProc.setObjectParameters(user);

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Config.URL_WS).build();

        IWebserviceFacebookUser serviceUser = restAdapter.create(IWebserviceFacebookUser.class);
        // Unlike createUser, no password is sent for a Facebook user; the fbid is passed in its
        // place in the sequence.
        serviceUser.createUser(user.getEmail(),user.getFirstname(),user.getLastname(),
            user.getNickname(),user.getPhone(),user.getFbid(),user.getLocale(),user.getPushtoken(),
            user.getPlatform(),user.getOptin(),wsUserProc);
    }

    /**
     * Method to get Player object
     * @param ctx Context
     * @param ws The instance that call the method
     * @param frag Fragment
     */
    public static void getPlayer(Context ctx,WebservicePlayerProcess.IWebserviceListenerPlayer ws,FragmentActivity frag) {
        // -1 is the sentinel that routes to the endpoint taking no user id.
        getPlayer(ctx,-1,ws,frag);
    }

    /**
     * Method to get Player object
     * @param ctx Context
     * @param userId The player userID
     * @param ws The instance that call the method
     * @param frag Fragment
     */
    public static void getPlayer(Context ctx,int userId, WebservicePlayerProcess.IWebserviceListenerPlayer ws, FragmentActivity frag) {
        currentContext = ctx;
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Config.URL_WS).build();
        IWebservicePlayer servicePlayer = restAdapter.create(IWebservicePlayer.class);
        WebservicePlayerProcess wsPlayerProc = new WebservicePlayerProcess(ws, frag);

        // Only negative ids take the parameterless endpoint, so 0 is sent as a real user id. The
        // -1 from the overload above lands in the else branch.
        if(userId >= 0) {
            wsPlayerProc.setParameters(buildParamsPlayer(ctx,userId));
            servicePlayer.getPlayer(userId, wsPlayerProc);
        } else {
            // No parameters are set on the process object in this branch, unlike the userId
            // branch.
            servicePlayer.getPlayer(wsPlayerProc);
        }
    }

    /**
     * Method to get PlayerPeriod objects
     * @param userId The player userID
     * @param ws The instance that call the method
     * @param frag Fragment
     */
    public static void getPlayerPeriod(FragmentActivity ctx,int userId, WebservicePlayerPeriodProcess.IWebserviceListenerPlayerPeriod ws, FragmentActivity frag) {

        IWebservicePlayer servicePlayer = new RestAdapter.Builder().setEndpoint(Config.URL_WS).build().create(IWebservicePlayer.class);
        // The process receives ctx, not frag, so the frag argument is unused in this method.
        WebservicePlayerPeriodProcess wsPlayerProc = new WebservicePlayerPeriodProcess(ws, ctx);
        wsPlayerProc.setParameters(buildParamsPlayer(ctx,userId));
        servicePlayer.getPlayerPeriod(userId, wsPlayerProc);
    }

    /**
     * Method for get parameters
     * @param ctx Context
     * @param userId The player userId
     */
    private static HashMap<String,String> buildParamsPlayer(Context ctx, int userId) {
        // This assignment also sets currentContext for getPlayerPeriod, which does not set it
        // itself. Removing it would leave that call reporting the previous caller's context.
        currentContext = ctx;
        HashMap<String, String> params = new HashMap<>();
        // The id is sent as its decimal text, for example 42 becomes "42" and -1 becomes "-1".
        params.put(Constants.WS_KEY_USER, ""+userId);
        return params;
    }

    /**
     * Method for update user
     * @param ctx Context
     * @param user User to update
     * @param ws The instance that call the method
     * @param frag Fragment
     */
    public static void updateUser(Context ctx,User user,WebserviceUserProcess.IWebserviceListenerUser ws, FragmentActivity frag){
        currentContext = ctx;
        // PATCH marks this as a partial update of an existing user.
        WebserviceUserProcess wsUserProc = new WebserviceUserProcess(ws, Constants.HTTP_VERB.PATCH, frag);
        wsUserProc.setObjectParameters(user);

        // Authorize the request with the user token
        AuthorizationRequestInterceptor interceptor = new AuthorizationRequestInterceptor(user.getAuthtoken());
        // Only update, share, startGame, endGame, participation and sponsorship attach the user's
        // auth token. Login, creation, Facebook connect, player, period and lost-password requests
        // go out without it.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Config.URL_WS).setRequestInterceptor(interceptor).build();

        IWebserviceUser serviceUser = restAdapter.create(IWebserviceUser.class);
        // The user id comes first and identifies the record to patch. The remaining order must
        // match IWebserviceUser.updateUser.
        serviceUser.updateUser(user.getId(),user.getPhone(),user.getFirstname(),user.getLastname(),user.getPassword(),
                user.getPushtoken(),user.getLocale(),user.getPlatform(),wsUserProc);
    }

    /**
     * Method for send a new password
     * @param ctx Context
     * @param email The user email
     * @param ws The instance that call the method
     * @param frag Fragment
     */
    public static void getLostPassword(FragmentActivity ctx,String email,WebserviceLostPasswordProcess.IWebserviceListenerLostPassword ws, FragmentActivity frag){
        currentContext = ctx;
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Config.URL_WS).build();
        IWebserviceLostPassword serviceLostPassword = restAdapter.create(IWebserviceLostPassword.class);

        // Create parameters
        HashMap<String, String> params = new HashMap<>();
        params.put(Constants.WS_KEY_EMAIL, email);

        // The process is built with ctx; frag plays no part in this request.
        WebserviceLostPasswordProcess wsLostpassword = new WebserviceLostPasswordProcess(ws,ctx);
        wsLostpassword.setParameters(params);

        serviceLostPassword.sendPassword(email,wsLostpassword);
    }

    /**
     * Method to post a share
     * @param ctx Context
     * @param share Share to send
     * @param ws The instance that call the method
     * @param frag Fragment
     */
    public static void share(Context ctx,Share share,WebserviceShareProcess.IWebserviceListenerShare ws, FragmentActivity frag) {
        currentContext = ctx;
        // The token comes from the stored current user rather than a parameter, unlike the other
        // authorized calls. The user is read before the interceptor is built.
        User user = StorageUtils.getCurrentUser(ctx);
        AuthorizationRequestInterceptor interceptor = new AuthorizationRequestInterceptor(user.getAuthtoken());

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Config.URL_WS).setRequestInterceptor(interceptor).build();

        IWebserviceShare serviceShare = restAdapter.create(IWebserviceShare.class);
        WebserviceShareProcess wsShareProc = new WebserviceShareProcess(ws, frag);
        wsShareProc.setObjectParameters(share);

        serviceShare.postShare(share,wsShareProc);
    }

    /**
     * Method to get the Period
     * @param ctx Context
     * @param ws The instance that call the method
     * @param frag Fragment
     */
    public static void getPeriod(Context ctx,WebservicePeriodProcess.IWebserviceListenerPeriod ws, FragmentActivity frag) {
        currentContext = ctx;
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Config.URL_WS).build();
        IWebservicePeriod servicePeriod = restAdapter.create(IWebservicePeriod.class);

        WebservicePeriodProcess wsPeriodProc = new WebservicePeriodProcess(ws, frag);
        servicePeriod.getPeriod(wsPeriodProc);
    }

    /**
     * Method to create a new start game
     * @param ctx Context
     * @param user The current user
     * @param startGame The starGame object to start
     * @param ws The instance that call the method
     * @param frag Fragment
     */
    public static void startGame(FragmentActivity ctx, User user, StartGame startGame,WebserviceStartGameProcess.IWebserviceListenerStartGame ws, FragmentActivity frag) {
        currentContext = ctx;
        AuthorizationRequestInterceptor interceptor = new AuthorizationRequestInterceptor(user.getAuthtoken());
        IWebserviceStartGame serviceStartGame = new RestAdapter.Builder().setEndpoint(Config.URL_WS).setRequestInterceptor(interceptor).build().create(IWebserviceStartGame.class);
        // The process is built with ctx; frag is not used.
        WebserviceStartGameProcess wsStarGameProc = new WebserviceStartGameProcess(ws, ctx);
        wsStarGameProc.setObjectParameters(startGame);

        serviceStartGame.startGame(startGame,wsStarGameProc);
    }

    /***
     * Method to end a game
     * @param ctx Context
     * @param user Current User
     * @param endGame The endGame object to post
     * @param ws The instance that call the method
     * @param frag Fragment
     */
    public static void endGame(Context ctx,User user,EndGame endGame,WebserviceEndGameProcess.IWebserviceListenerEndGame ws, FragmentActivity frag) {
        currentContext = ctx;
        AuthorizationRequestInterceptor interceptor = new AuthorizationRequestInterceptor(user.getAuthtoken());
        IWebserviceEndGame serviceEndGame = new RestAdapter.Builder().setEndpoint(Config.URL_WS).setRequestInterceptor(interceptor).build().create(IWebserviceEndGame.class);
        WebserviceEndGameProcess wsEndGameProc = new WebserviceEndGameProcess(ws, frag);
        wsEndGameProc.setObjectParameters(endGame);

        serviceEndGame.endGame(endGame, wsEndGameProc);
    }

    /***
     * Method to Participate to the game
     * @param ctx Context
     * @param user Current User
     * @param participation The Participation object to post
     * @param ws The instance that call the method
     * @param frag Fragment
     */
    public static void participation(Context ctx,User user,Participation participation,WebserviceParticipationProcess.IWebserviceListenerParticipation ws, FragmentActivity frag) {
        currentContext = ctx;
        AuthorizationRequestInterceptor interceptor = new AuthorizationRequestInterceptor(user.getAuthtoken());
        IWebserviceParticipation serviceParticipation = new RestAdapter.Builder().setEndpoint(Config.URL_WS).setRequestInterceptor(interceptor).build().create(IWebserviceParticipation.class);
        WebserviceParticipationProcess wsParticipationProc = new WebserviceParticipationProcess(ws, frag);
        wsParticipationProc.setObjectParameters(participation);

        serviceParticipation.participation(participation, wsParticipationProc);
    }

    /***
     * Method for sponsoriship
     * @param ctx Context
     * @param user Current User
     * @param sponsorship The Sponsorship object to post
     * @param ws The instance that call the method
     * @param frag Fragment
     */
    public static void sponsorship(FragmentActivity ctx,User user,Sponsorship sponsorship,WebserviceSponsorshipProcess.IWebserviceListenerSponsorship ws, FragmentActivity frag) {
        currentContext = ctx;
        AuthorizationRequestInterceptor interceptor = new AuthorizationRequestInterceptor(user.getAuthtoken());
        IWebserviceSponsorship serviceSponsorship = new RestAdapter.Builder().setEndpoint(Config.URL_WS).setRequestInterceptor(interceptor).build().create(IWebserviceSponsorship.class);
        // The process is built with ctx; frag is not used.
        WebserviceSponsorshipProcess wsSponsorshipProc = new WebserviceSponsorshipProcess(ws, ctx);
        wsSponsorshipProc.setObjectParameters(sponsorship);

        serviceSponsorship.sponsorship(sponsorship, wsSponsorshipProc);
    }

}
