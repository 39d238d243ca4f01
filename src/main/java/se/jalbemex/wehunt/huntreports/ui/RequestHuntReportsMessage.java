/*
 * Sends and receives the system chat message that asks hunt members to complete a hunt report.
 * Builder takes a report, puts its hunt id and report id into a payload tagged with
 * PAYLOAD_PREFIX, and creates a group message with a localized text; send saves it. On the
 * receiving side, fromPayload reads the two ids back, and handle opens the completion screen only
 * once the hunt data it needs is loaded. Instances made from a payload have a null message, so
 * send works only on builder-made instances.
 */
package se.jalbemex.wehunt.huntreports.ui;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.messages.Message;
import com.briririx.connect.errorhandling.Error;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.firebase.Payload;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportCompleteRequestActivity;
import se.jalbemex.wehunt.logging.CrudAction;
import se.jalbemex.wehunt.logging.CrudEvent;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.HCObjectType;

public class RequestHuntReportsMessage {

    public static RequestHuntReportsMessage fromPayload(Payload payload) {
        return new RequestHuntReportsMessage(payload);
    }

    public static final String PAYLOAD_PREFIX = "request_hunt_reports";

    public final String huntId;
    public final String reportId;

    public final Message message;

    public static class Builder {

        public final Context context;

        public HuntReport report;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Requires forReport to have been called first; otherwise report is null.
         */
        public RequestHuntReportsMessage build() {
            Payload payload = new Payload();
            payload.setPrefix(PAYLOAD_PREFIX);
            // The order is hunt id, then report id, and the payload constructor reads them back at
            // positions 0 and 1, so both sides must keep this order.
            payload.addArg(report.getHuntId());
            payload.addArg(report.getId());

            String messageText = context.getString(R.string.send_request_hunt_reports);

            Message message = new Message();
            message.addGroupId(report.getHuntId());
            message.setMessageText(messageText);
            message.setMessagePUSHText(messageText);
            message.setMessageType("SYSTEM");
            message.setPayload(payload.toString());

            return new RequestHuntReportsMessage(message, report.getHuntId(), report.getId());
        }

        public Builder forReport(HuntReport report) {
            this.report = report;
            return this;
        }
    }

    public void send() {
        send(null);
    }

    public void send(@Nullable Consumer<Boolean> completion) {

        // Without a completion no delegate is set, so neither the result nor the create event log
        // is reported.
        if (completion != null) {
            message.setDelegate(new Entity.IEntityDelegate() {
                @Override
                public void entitySaved(Entity entity) {
                    completion.accept(true);
                    EventLoggerManager.getInstance().logCrudEvent(new CrudEvent(HCObjectType.Message, CrudAction.Create));
                }

                @Override
                public void saveFailedWithError(Entity entity, Error error) {
                    completion.accept(false);
                }

                @Override
                public void entityDeleted(Entity entity) {

                }

                @Override
                public void deleteFailedWithError(Entity entity, Error error) {

                }

                @Override
                public void entityReloaded(Entity entity) {

                }

                @Override
                public void reloadFailedWithError(Entity entity, Error error) {

                }
            });
        }

        message.save();
    }

    /**
     * Opens HuntReportCompleteRequestActivity only when every one of these holds: the hunt is
     * known and has metadata, and no hunt data load is running. Point-of-interest managers must
     * exist for both the hunt and its hunt area, and neither may be reloading. The hunt area group
     * must exist, and the user must be a member of the hunt area or the hunt must not be finished.
     * If any check fails, the message is ignored.
     */
    public void handle(Context context) {
        HuntGroup huntGroup = HuntDataManager.sharedInstance().getHuntGroupWithId(huntId);

        if (huntGroup != null &&
                huntGroup.getMetaDataObject() != null &&
                !HuntDataManager.sharedInstance().loadInProgress() &&
                HuntDataManager.sharedInstance().getPoIManagerForGroupId(huntGroup.getEntityId()) != null &&
                !HuntDataManager.sharedInstance().getPoIManagerForGroupId(huntGroup.getEntityId()).reloadInProgress() &&
                HuntDataManager.sharedInstance().getHuntAreaGroupWithId(huntGroup.getHuntAreaGroupId()) != null &&
                HuntDataManager.sharedInstance().getPoIManagerForGroupId(huntGroup.getHuntAreaGroupId()) != null &&
                !HuntDataManager.sharedInstance().getPoIManagerForGroupId(huntGroup.getHuntAreaGroupId()).reloadInProgress() &&
                (HuntDataManager.sharedInstance().getHuntAreaGroupWithId(huntGroup.getHuntAreaGroupId()).isMember() || !huntGroup.isFinished())
        ) {
            // The activity receives the hunt area group id rather than the hunt id, together with
            // the report id.
            HuntReportCompleteRequestActivity.startActivity(context, huntGroup.getHuntAreaGroupId(), reportId, 0);
            return;
        }
    }

    public RequestHuntReportsMessage(@NonNull Payload payload) {
        this.huntId = payload.getArg(0);
        this.reportId = payload.getArg(1);
        this.message = null;
    }

    public RequestHuntReportsMessage(@NonNull Message message, @NonNull String huntId, @NonNull String reportId) {
        this.huntId = huntId;
        this.reportId = reportId;
        this.message = message;
    }
}
