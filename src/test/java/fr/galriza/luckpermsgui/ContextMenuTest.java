package fr.galriza.luckpermsgui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.luckperms.api.node.Node;

import org.junit.jupiter.api.Test;

class ContextMenuTest extends PluginTest {

    Node onlyNode() {
        List<Node> nodes = List.copyOf(group("default").getNodes());
        assertEquals(1, nodes.size());
        return nodes.get(0);
    }

    @Test
    void eachChangeIsListedAndActsOnTheNodeAsItNowIs() {
        editEssentialsFly();
        rightClick("Manage Contexts");
        click("+ Add Context");
        answer("world=nether");
        assertEquals(Map.of("world", Set.of("nether")), onlyNode().getContexts().toMap());
        click("world=nether");
        answer("server=lobby");
        assertEquals(Map.of("server", Set.of("lobby")), onlyNode().getContexts().toMap());
        rightClick("server=lobby");
        assertEquals(Map.of(), onlyNode().getContexts().toMap());
        click("+ Add Context");
        answer("bad");
        click("+ Add Context");
        answer("world=end");
        slotOf("world=end");
        click("Back");
        assertEquals("Permission: essentials.fly", item("Permission Info").getItemMeta().getLore().get(0));
        click("Delete Permission");
        assertEquals(List.of(), List.copyOf(group("default").getNodes()));
    }
}
