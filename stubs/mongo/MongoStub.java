/*
 * Stand-in for the MongoDB server, which is not available here: mongo-java-server with its memory
 * backend, speaking as MongoDB 4.0 on 127.0.0.1:27017, where CustomConversionsConfig connects. The
 * data lives as long as the process.
 *
 * Run: java -cp <the project's test classpath> stubs/mongo/MongoStub.java [port]
 */
package stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStub {

    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend().version(ServerVersion.MONGO_4_0));
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        start(port);
        System.out.println("MongoDB stand-in listens on 127.0.0.1:" + port);
    }
}
