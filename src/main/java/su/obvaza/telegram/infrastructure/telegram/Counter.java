/*
 * Keeps a fixed pool of tickets that limits how many sends can run at once. The constructor fills
 * two bounded queues from configuration (20 and 10 by default). reserveTicket takes a ticket or
 * returns null, and releaseTicket holds the ticket for a second before putting it back.
 */
package su.obvaza.telegram.infrastructure.telegram;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class Counter {

    private final Queue<Ticket> preferentialTickets;

    private final Queue<Ticket> vipTickets;

    public Counter(@Value("${Counter.preferentialTicketsAmount:20}")  int preferentialTicketsAmount,
                   @Value("${Counter.vipTicketsAmount:10}") int vipTicketsAmount) {
        preferentialTickets = new LinkedBlockingQueue<>(preferentialTicketsAmount);
        vipTickets = new LinkedBlockingQueue<>(vipTicketsAmount);
        for(int i = 0; i < preferentialTicketsAmount; i++) {
            preferentialTickets.add(new Ticket("preferential"));
        }
        for(int i = 0; i < vipTicketsAmount; i++) {
            vipTickets.add(new Ticket("vip"));
        }
    }

    /**
     * Preferential tickets are tried first at every priority. Vip tickets only fill in for
     * priorities below 2: with the preferential queue empty, priority 1 gets a vip ticket while
     * priority 2 gets null.
     */
    public Ticket reserveTicket(int priority) {
        var ticket = preferentialTickets.poll();
        // vip tickets are only handed out for priorities below 2
        if(ticket == null && priority < 2) {
           return vipTickets.poll();
        }
        return ticket;
    }

    public void releaseTicket(Ticket ticket) {
        // hold the ticket for a second before returning it
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            log.error("", e);
        }
        returnTicket(ticket);
    }

    public void returnTicket(Ticket ticket) {
        // Routing goes by the group string set in the constructor, so a ticket goes back to the
        // queue it was created for.
        if("vip".equals(ticket.getGroup())) {
            vipTickets.offer(ticket);
        } else {
            preferentialTickets.offer(ticket);
        }
    }
}
