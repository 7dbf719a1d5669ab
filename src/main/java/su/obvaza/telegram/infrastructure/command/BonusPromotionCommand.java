/*
 * Prototype-scoped command, named by qualifier and marked for the REGISTERED access level. It
 * ignores its own parameters and runs the inherited PromotionCommand logic with the single
 * parameter "bonusPromotion".
 */
package su.obvaza.telegram.infrastructure.command;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.infrastructure.command.security.Access;

@Service
@Scope("prototype")
@Access(Access.AccessLevel.REGISTERED)
@Qualifier("BonusPromotionCommand")
public class BonusPromotionCommand extends PromotionCommand {

    @Override
    public void execute(final Long chatId, final String... params) {

        super.execute(chatId, "bonusPromotion");

    }
}
