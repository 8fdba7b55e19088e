package jeus.scf;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;

import jeus.scf.cache.DistributedCache;
import jeus.scf.listener.Listener;

/**
 * {@link SCFContext} serves as a part of the SCF. It is usually created by
 * {@link SCFBase}. Users can examine the current state of the group through it.
 */
public interface SCFContext {

    /**
     * This group name is managed by SCF. User must not remove.
     */
    String DEFAULT_GROUP_NAME = "DefaultGroup";

    /**
     * Query logic -- begin
     */

    /**
     * Return the MemberInfo instance that represents information and current
     * state of current instance.
     *
     * @return the member information of this instance
     */
    MemberInfo getMyInfo();


    /**
     * Updates the information of this instance.
     * <p>
     * WARNING: Updating with incorrect information may damage the whole group.
     *
     * @param memberInfo MemberInfo instance
     */
    void updateMyInfo(MemberInfo memberInfo);


    /**
     * @return Set of current alive members
     */
    Set<MemberInfo> getCurrentAliveMembers();


    /**
     * @return Set of current alive member names
     */
    Set<String> getCurrentAliveMemberNames();

    /**
     * @return true if current instance is the leader of the group, otherwise false
     */
    boolean isCurrentGroupLeader();

    /**
     * @return MemberInfo instance of the leader of the group, or null if cannot find
     */
    MemberInfo getCurrentGroupLeader();

    /**
     * @param memberName Name of the member
     * @return MemberInfo instance of the specified member
     */
    MemberInfo getCurrentMemberInfo(String memberName);

    /**
     * @param memberName Name of the member
     * @return Alive state of the specified member
     */
    boolean isMemberAlive(String memberName);

    /**
     * Query logic - end
     */

    /**
     * Messaging behavior -- begin
     */

    /**
     * Send the message to all members of this context.
     *
     * @param component Name of the component that this message is bound to
     * @param message   The message contents
     * @throws IOException Excepions thrown with errors occurred in message sending.
     */
    void sendMessage(String component, byte[] message) throws IOException;

    /**
     * Send the message to the designated component of <code>targetMemberName</code> of this context.
     *
     * @param component        Name of the component that this message is bound to
     * @param targetMemberName Name of the member to receive the message if this parameter is null then this message will be multicasted to whole group of the current context
     * @param message          The message contents
     * @throws IOException Excepions thrown with errors occurred in message sending.
     */
    void sendMessage(String component, String targetMemberName, byte[] message) throws IOException;

    /**
     * Messaging behavior -- end
     */

    /**
     * Register a listener for various kind of event dispatching
     *
     * @param listener Listener instance
     */
    void registerListener(Listener listener);

    /**
     * Deregister a listener
     *
     * @param listener Listener instance
     */
    void deregisterListener(Listener listener);

    /**
     * Report probable member failure if no disseminated member state of the member is absent.
     *
     * @param memberName Name of the member
     * @return Future result that will be filled when it succeeds or fails
     */
    Future<MemberInfo> reportMemberFailureSuspection(String memberName);

    /*
     * Support for distributed resources
     */

    /**
     * Returns a lock instance that is managed by SCF.
     *
     * @param memberName    name of the member
     * @param componentName name of the component
     * @return Lock instance
     */
    Lock getLock(String memberName, String componentName);


    /**
     * Returns a distributed cache that is managed by SCF.
     *
     * @param componentName name of the component
     * @return DistributedCache instance
     */
    DistributedCache getCache(String componentName);

}
