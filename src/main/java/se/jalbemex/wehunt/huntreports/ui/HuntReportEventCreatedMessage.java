/*
 * Builds, sends and receives the system chat message that announces a new hunt report event. On
 * the sending side, Builder gathers the hunt, the user, the event type and either one animal or a
 * list of games. It produces readable text plus a payload tagged with PAYLOAD_PREFIX and the hunt
 * id, and send saves the message. On the receiving side, fromPayload resolves the hunt id back to
 * a HuntGroup and handle makes it the active group. Instances made from a payload carry no
 * message, so only builder-made instances can be sent.
 */
package se.jalbemex.wehunt.huntreports.ui;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.messages.Message;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.errorhandling.Error;

import java.util.List;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.firebase.Payload;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventGame;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.logging.CrudAction;
import se.jalbemex.wehunt.logging.CrudEvent;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.HCObjectType;

public class HuntReportEventCreatedMessage {

    /**
     * Expects the hunt id as argument 0, matching the single argument that build adds.
     */
    public static HuntReportEventCreatedMessage fromPayload(Payload payload) {
        return new HuntReportEventCreatedMessage(payload);
    }

    public static final String PAYLOAD_PREFIX = "hunt_report_event_created";

    public final HuntGroup group;

    public final Message message;

    public HuntGroup getHunt() {
        return group;
    }

    public void handle() {
        if (group != null) {
            HuntDataManager.sharedInstance().setActiveGroup(group);
        }
    }

    public void send() {
        send(null);
    }

    /**
     * The delegate is attached only when a completion is given, so the create event is logged only
     * in that case; without one, save runs with no feedback.
     */
    public void send(Consumer<Boolean> completion) {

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

        // Needs message to be non-null, which holds only for instances made with the Message
        // constructor.
        message.save();
    }

    public static class Builder {

        public final Context context;
        public HuntGroup hunt;
        public HuntReportEventType type;
        public String animal;
        public List<HuntReportEventGame> games;
        public User user;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder inHunt(HuntGroup hunt) {
            this.hunt = hunt;
            return this;
        }

        public Builder ofType(HuntReportEventType type) {
            this.type = type;
            return this;
        }

        public Builder forAnimal(String animal) {
            this.animal = animal;
            return this;
        }

        public Builder forGames(List<HuntReportEventGame> games) {
            this.games = games;
            return this;
        }

        public Builder byUser(User user) {
            this.user = user;
            return this;
        }

        /**
         * Requires hunt, user and type to be set, and either animal or games. The hunt id goes
         * into the payload, where the receiver reads it back as argument 0, and into the message's
         * group ids.
         */
        public HuntReportEventCreatedMessage build() {
            Payload payload = new Payload();
            payload.setPrefix(PAYLOAD_PREFIX);
            payload.addArg(hunt.getEntityId());

            String text = buildText();
            Message message = new Message();
            message.addGroupId(hunt.getEntityId());
            message.setPayload(payload.toString());
            message.setMessageText(text);
            message.setMessagePUSHText(text);
            message.setMessageType("SYSTEM");

            return new HuntReportEventCreatedMessage(message, hunt);
        }

        public final String buildText() {
            String type = typeLabel();
            // A single animal wins over the games list when both are set.
            String what = animal != null ? singleAnimalText() : gamesText();

            // For example, a hunt named Moose Hunt, a kill, and games of 2 Moose and 1 Boar give
            // "[Moose Hunt] <user full name>: <kill label>: 2 Moose,1 Boar".
            return String.format("[%s] %s: %s: %s", hunt.getName(WeHuntApplication.getContext()), user.getFullName(WeHuntApplication.getContext()), type, what);
        }

        public final String singleAnimalText() {
            return "1 " + animal;
        }

        /**
         * Joins entries as count, space, animal name, separated by commas with no space after
         * them; an empty list gives an empty string.
         */
        public final String gamesText() {
            StringBuilder builder = new StringBuilder();

            for(int i = 0; i < games.size(); i++) {
                HuntReportEventGame game = games.get(i);

                builder.append(game.getCount());
                builder.append(" ");
                builder.append(game.getAnimalName());

                if (i < games.size() - 1) {
                    builder.append(",");
                }
            }

            return builder.toString();
        }

        public final String typeLabel() {
            // The labels are looked up by enum ordinal, so their order must follow the declaration
            // order of HuntReportEventType. With this order, ordinal 0 gives the kill label and
            // ordinal 2 the after-search label.
            String[] types = new String[] {
                    context.getResources().getString(R.string.hunt_report_event_type_kill),
                    context.getResources().getString(R.string.hunt_report_event_type_observation),
                    context.getResources().getString(R.string.hunt_report_event_type_after_search),
            };

            return types[type.ordinal()];
        }
    }

    public HuntReportEventCreatedMessage(@NonNull Payload payload) {
        String huntId = payload.getArg(0);
        this.group = HuntDataManager.sharedInstance().getHuntGroupWithId(huntId);
        this.message = null;
    }

    public HuntReportEventCreatedMessage(@NonNull Message message, HuntGroup group) {
        this.message = message;
        this.group = group;
    }
}
