/*
 * Converts a DTD element's content model into an ndfa grammar tree. build passes the content to
 * the visitor Vis, which turns each leaf into a TerminalImpl and each choice, sequence or mixed
 * group into a ChoiceImpl or SequenceImpl, recursing into the children.
 */
package com.ixnovia.xedutil.model.dtd;

import com.ixnovia.ndfa.AnyToken;
import com.ixnovia.ndfa.EmptyToken;
import com.ixnovia.ndfa.GrammarElement;
import com.ixnovia.ndfa.impl.ChoiceImpl;
import com.ixnovia.ndfa.impl.SequenceImpl;
import com.ixnovia.ndfa.impl.TerminalImpl;
import com.ixnovia.ndfa.impl.TokenImpl;

import java.util.List;

public class DTDRegularGrammarBuilder
{

	private class Vis implements DTDItemVisitor
	{

		public Object visit( DTDAny v, Object data )
		{
			// ANY, EMPTY and #PCDATA leaves get fixed cardinalities; the DTD item's own
			// cardinality is not read.
			return new TerminalImpl( com.ixnovia.ndfa.Cardinality.ZERO_OR_ONE, AnyToken.INSTANCE );
		}


		public Object visit( DTDEmpty v, Object data )
		{
			return new TerminalImpl( com.ixnovia.ndfa.Cardinality.ZERO_OR_MORE, EmptyToken.INSTANCE );
		}


		public Object visit( DTDName v, Object data )
		{
			return new TerminalImpl( transformCardinality( v.getCardinality() ),
				new TokenImpl( v.getValue() ) );
		}


		public Object visit( DTDPCData v, Object data )
		{
			return new TerminalImpl( com.ixnovia.ndfa.Cardinality.ZERO_OR_ONE, PCDataToken.INSTANCE );
		}


		public Object visit( DTDChoice v, Object data )
		{
			ChoiceImpl ch = new ChoiceImpl( transformCardinality( v.getCardinality() ) );
			List<DTDItem> items = v.getItems();
			for ( DTDItem dtdItem : items )
			{
				// Recurses into each child with this same visitor; a null result is left out of
				// the group.
				GrammarElement elem = (GrammarElement) dtdItem.accept( this, null );
				if ( elem != null )
					ch.addItem( elem );
			}
			return ch;
		}


		public Object visit( DTDSequence v, Object data )
		{
			SequenceImpl ch = new SequenceImpl( transformCardinality( v.getCardinality() ) );
			List<DTDItem> items = v.getItems();
			for ( DTDItem dtdItem : items )
			{
				GrammarElement elem = (GrammarElement) dtdItem.accept( this, null );
				if ( elem != null )
					ch.addItem( elem );
			}
			return ch;
		}


		/**
		 * Mixed content is built exactly like a choice, so its members become alternatives.
		 */
		public Object visit( DTDMixed v, Object data )
		{
			ChoiceImpl ch = new ChoiceImpl( transformCardinality( v.getCardinality() ) );
			List<DTDItem> items = v.getItems();
			for ( DTDItem dtdItem : items )
			{
				GrammarElement elem = (GrammarElement) dtdItem.accept( this, null );
				if ( elem != null )
					ch.addItem( elem );
			}
			return ch;
		}

	}


	/**
	 * The content item must be non-null; the visitor's Object result is cast to the root grammar
	 * element.
	 */
	public GrammarElement build( DTDElement element )
	{
		return (GrammarElement) element.getContent().accept( new Vis(), null );
	}


	/**
	 * Maps each DTD value to its ndfa counterpart; e.g. a DTDName marked ONEMANY yields a
	 * ONE_OR_MORE terminal.
	 */
	private static com.ixnovia.ndfa.Cardinality transformCardinality( Cardinality cardinality )
	{
		switch ( cardinality )
		{
			case NONE:
				return com.ixnovia.ndfa.Cardinality.ONE;
			case ONEMANY:
				return com.ixnovia.ndfa.Cardinality.ONE_OR_MORE;
			case OPTIONAL:
				return com.ixnovia.ndfa.Cardinality.ZERO_OR_ONE;
			case ZEROMANY:
				return com.ixnovia.ndfa.Cardinality.ZERO_OR_MORE;
			default:
				return null;
		}
	}

}
