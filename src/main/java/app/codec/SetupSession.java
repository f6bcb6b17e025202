package app.codec;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupAcknowledge;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.util.SeosConstants;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetupSession implements SdkCommand {

    private static final Logger LOG = LoggerFactory.getLogger(SetupSession.class);

    private final Queue<QueuedCommand> commandQueue;
    private final Environment environment;
    private final ServerClient serverClient;
    private final MobileKeysCallback callback;
    private final String invitationCode;
    private final ApplicationProperty[] applicationProperties;
    private final KeyStore keyStore;
    private final SettingsStore settingsStore;
    private final ProgressTracker tracker;
    private ReaderSession readerSession;

    public SetupSession(Queue<QueuedCommand> commandQueue,
                        Environment environment,
                        ServerClient serverClient,
                        String invitationCode,
                        MobileKeysCallback callback,
                        KeyStore keyStore,
                        TrackerEvents trackerEvents,
                        SettingsStore settingsStore,
                        ApplicationProperty... applicationProperties) {
        this.commandQueue = commandQueue;
        this.environment = environment;
        this.serverClient = serverClient;
        this.callback = callback;
        this.invitationCode = invitationCode;
        this.keyStore = keyStore;
        this.settingsStore = settingsStore;
        this.applicationProperties = applicationProperties;
        this.tracker = new ProgressTracker(trackerEvents);
    }

    @Override
    public Lifecycle execute() {
        int step = 0;
        try {
            ServerResponse response = nextResponse();
            step++;
            while (response.isSuccessful() && response.hasCommand()) {
                response = processSetupCommand(response, step);
                step++;
            }

            if (response.isSuccessful()) {
                EndpointInfo endpointInfo = fetchEndpointInfo(keyStore.getSessionManager());
                if (endpointInfo != null) {
                    tracker.recordServer(endpointInfo.getServer());
                    settingsStore.setTimestampFor(endpointInfo.getSeosId(), System.currentTimeMillis());
                    settingsStore.setDirectDownloadUrl(endpointInfo.getDirectDownloadURL());
                }
                tracker.complete();
                return new SessionResult(callback);
            } else {
                ApiException error = new ApiException(InternalErrorCode.fromStatusCode(response.getStatusCode()),
                        StringDecoder.decodePair("", '$', '\u0003') + response.getStatusCode()
                                + StringDecoder.decodePair("", 'l', '\0') + response.getBody());
                tracker.logError(error, step);
                return new SessionResult(callback, error);
            }
        } catch (CommunicationException e) {
            return errorResult(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e, step);
        } catch (SetupException e) {
            return errorResult(SetupException.getErrorCode(e), e, step);
        } catch (Exception e) {
            return errorResult(InternalErrorCode.UNKNOWN_ERROR, e, step);
        } finally {
            closeSession(step);
        }
    }

    private SessionResult errorResult(InternalErrorCode code, Exception e, int step) {
        ApiException exception = new ApiException(code, e);
        tracker.logError(exception, step);
        return new SessionResult(callback, exception);
    }

    private EndpointInfo fetchEndpointInfo(SecureElementSessionManager readerProvider) {
        try {
            return new EndpointFetcher(readerProvider, settingsStore, environment).fetch();
        } catch (Exception ignore) {
            // Ignore errors in getting endpoint info.
            return null;
        }
    }

    private ServerResponse nextResponse() throws SetupException, CommunicationException {
        if (commandQueue.isEmpty()) {
            return requestInvitation();
        } else {
            return pollQueuedCommand();
        }
    }

    private ServerResponse processSetupCommand(ServerResponse response, int step) throws SetupException, CommunicationException {
        SetupCommand command = CommandParser.parseCommand(response.getBody());
        try {
            SetupAcknowledge acknowledge = handleCommand(command, step);
            ServerResponse ackResponse = sendRequest(buildInvitationUrl(invitationCode, command.getCommandId()),
                                                     new Gson().toJson(acknowledge),
                                                     ServerClient.Method.SETUP_ACKNOWLEDGE);
            tracker.recordCommand(command, ackResponse.getStatusCode());
            return ackResponse;
        } catch (ApiException e) {
            ServerResponse ackResponse = sendRequest(buildInvitationUrl(invitationCode, command.getCommandId()),
                                                     new Gson().toJson(new SetupAcknowledge().withCommandStatus(CommandStatus.FAILED)),
                                                     ServerClient.Method.SETUP_ACKNOWLEDGE);
            tracker.recordFailure(command, e.getErrorCode(), ackResponse.getStatusCode());
            throw new SetupException(e.getMessage(), e.getErrorCode());
        }
    }

    private ServerResponse pollQueuedCommand() throws CommunicationException {
        QueuedCommand command = commandQueue.poll();
        return sendRequest(command.getPath(), command.getBody(), command.getMethod());
    }

    private ServerResponse requestInvitation() throws CommunicationException, SetupException {
        if (keyStore.getSettings().getSecret() == null) {
            keyStore.getSettings().createSecret();
        }

        Map<String, Object> invitationRequest = InvitationPayload.buildPayload(keyStore, applicationProperties);

        ServerResponse response = serverClient.send(buildSeosUrl(invitationCode),
                                                    new Gson().toJson(invitationRequest),
                                                    ServerClient.Method.INVITATION_REQUEST);
        tracker.recordStatus(response.getStatusCode());
        if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND || response.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            throw new SetupException(StringDecoder.decodeTriple("", 'Ú', '\\', '\u0001'), InternalErrorCode.UNKNOWN_INVITATION_CODE);
        }
        return response;
    }

    private ServerResponse sendRequest(String path, String body, ServerClient.Method method) throws CommunicationException {
        commandQueue.add(new QueuedCommand(path, body, method));
        ServerResponse response = serverClient.send(path, body, method);
        commandQueue.clear();
        return response;
    }

    private SetupAcknowledge handleCommand(SetupCommand command, int step) {
        switch (command.getCommandType()) {
            case POLL:
                pollWait(command);
                return new SetupAcknowledge().withCommandStatus(CommandStatus.OK);

            case AKE:
                return performAke((AkeCommand) command, step);

            default:
                throw new IllegalArgumentException(StringDecoder.decodePair("", '\u00a6', '\u0005') + command.getCommandType());
        }
    }

    private SetupAcknowledge performAke(AkeCommand command, int step) {
        if (readerSession == null || !readerSession.isSessionOpen()) {
            readerSession = keyStore.getSessionManager().openReaderSession(SeosConstants.getSeosAppletAid(), false);
        }

        List<String> responseApdus = new ArrayList<>();
        for (String request : command.getCommands()) {
            ApduResult result = readerSession.process(ApduCommand.parseHexString(request));
            if (!result.isValidStatus()) {
                throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR);
            }
            responseApdus.add(result.toHexString());
        }

        if (!command.isKeepSession()) {
            closeSession(step);
        }

        SetupAcknowledge ack = new SetupAcknowledge();
        ack.setCommandStatus(CommandStatus.OK);
        ack.setResponseApdus(responseApdus);
        return ack;
    }

    private void closeSession(int step) {
        try {
            if (readerSession != null && readerSession.isSessionOpen()) {
                readerSession.close();
            }
        } catch (Exception e) {
            ApiException exception = new ApiException(InternalErrorCode.UNKNOWN_ERROR, e);
            tracker.logError(exception, step);
        }
    }

    private String getServerUrl() {
        return environment.url();
    }

    private void pollWait(SetupCommand command) {
        try {
            Thread.sleep(((PollForMoreData) command).getPollIntervalMillis());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException(InternalErrorCode.UNKNOWN_ERROR, e);
        }
    }

    private String buildSeosUrl(String invitationCode) {
        return UrlBuilder.seosUrl(getServerUrl(), invitationCode);
    }

    private String buildInvitationUrl(String invitationCode, String commandCode) {
        return UrlBuilder.invitationUrl(getServerUrl(), invitationCode, commandCode, keyStore.getSettings().getSecret());
    }

    public static class SetupException extends Exception {

        private final InternalErrorCode errorCode;

        public SetupException(String message, InternalErrorCode errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        public static InternalErrorCode getErrorCode(SetupException e) {
            return e.errorCode;
        }
    }
}
