/*
 * Checks that the style cascade gives each layout box its computed style. One styled page is
 * loaded at 400x300, and boxes are looked up by element id. The test then asserts which rule won
 * for colour, margins, padding, inherited font size and display, and that display:none elements
 * leave no boxes under the body.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.Test;

public class StylesTest {

  @Test
  public void cascadeGivesEachBoxItsComputedStyle() throws Exception {
    ThePilot p = RenderTest.load("<style>body { color: #008000; font-size: 20px }"
      + " p { margin: 5px 10px } .wide { margin-left: 2em } #one { color: red }"
      + " div > p { padding: 3px } script, .gone { display: none }</style>"
      + "<p id=\"one\" class=\"wide\" style=\"margin-left: 7px\">a <b id=\"b\">b</b></p>"
      + "<div><p id=\"two\" class=\"wide\">c</p></div><p class=\"gone\">x</p>"
      + "<script>x</script>", 400, 300);
    CSSLayout layout = p.getLayout();
    // The first box under the layout's top box must come from the node with name id 13.
    assertEquals(13, layout.topBox.getFirstChild().getDomNode().getNameId());
    CSSAttribs one = RenderTest.block(p, "one").css;
    // The #one id rule beats the red-free body colour that the paragraph would otherwise inherit.
    assertEquals(Color.red, one.color);
    // The inline style of 7px beats the 2em from .wide. The right and top margins still come from
    // "5px 10px".
    assertEquals(7, one.margin_left);
    assertEquals(10, one.margin_right);
    assertEquals(5, one.margin_top);
    // Paragraph one is not a child of a div, so the div > p padding rule does not apply to it.
    assertEquals(0, one.padding_top);
    CSSAttribs b = layout.findBox((DNode)p.getDocument().getElementById("b")).css;
    assertEquals(Color.red, b.color);
    assertEquals(20, b.font_size);
    assertEquals(CSSLookup.INLINE, b.display);
    CSSAttribs two = RenderTest.block(p, "two").css;
    assertEquals(new Color(0, 128, 0), two.color);
    // .wide gives 2em, and the inherited font size is 20px, so the margin is 2 * 20 = 40.
    assertEquals(40, two.margin_left);
    assertEquals(3, two.padding_top);
    CSSBox body = layout.topBox.getFirstChild();
    assertEquals(body.width, p.getPane().getBodyWidth());
    int blocks = 0;
    for (CSSBox c = body.getFirstChild(); c != null; c = c.next) {
      if (c.getType() == 1) blocks++;
    }
    // Only two children are counted. The .gone paragraph and the script are display:none.
    assertEquals(2, blocks);
  }
}
